package com.solmeno.questvision;

public final class MaterialHypothesisEngine {
    public static final class Hypothesis {
        public String material;
        public String family;
        public float confidence;
    }
}
