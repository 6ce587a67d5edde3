package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.List;

public final class VisualObjectProfile {
    public String primaryColorName;
    public String primaryColorHex;
    public String shape;
    public List<String> visibleFeatures = new ArrayList<>();
    public List<MaterialHypothesisEngine.Hypothesis> materialHypotheses = new ArrayList<>();
    public float estimatedWidthM = Float.NaN;
    public float estimatedHeightM = Float.NaN;
    public String dimensionBasis;
}
