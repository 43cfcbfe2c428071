/*
 * Maps protection-algorithm identifier strings to enum constants and back. Each constant's
 * toString gives its identifier, and parseName compares an input against the same literals to pick
 * the constant. The constant names and the identifiers differ (MC_1 is "MC_V1", CAUSEUR_FR is
 * "CAUSEURFR"), so Enum.valueOf and name() cannot stand in for these two methods.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum ProtectionAlgoType {
    MC_1 {
        @Override
        public String toString() {
            return "MC_V1";
        }
    }, MC_2 {
        @Override
        public String toString() {
            return "MC_V2";
        }
    }, CAUSEUR {
        @Override
        public String toString() {
            return "CAUSEUR";
        }
    }, CAUSEUR_FR {
        @Override
        public String toString() {
            return "CAUSEURFR";
        }
    }, TRANSITIONS_ENERGIES {
        @Override
        public String toString() {
            return "TRANSITIONSENERGIES";
        }
    }, FFMEDIA {
        @Override
        public String toString() {
            return "FFMEDIA";
        }
    }, ROLLINGSTONES {
        @Override
        public String toString() {
            return "ROLLINGSTONES";
        }
    }, REFORME {
        @Override
        public String toString() {
            return "REFORME";
        }
    }, ESSOR {
        @Override
        public String toString() {
            return "ESSOR";
        }
    }, POLITIS {
        @Override
        public String toString() {
            return "POLITIS";
        }
    }, NONE {
        @Override
        public String toString() {
            return "";
        }
    };

    /**
     * Compares case-sensitively with TextUtils.equals, so a null input matches nothing and yields
     * NONE, as does any string not listed. For example, "CAUSEURFR" gives CAUSEUR_FR, but
     * "CAUSEUR_FR" gives NONE. The literals here must stay in step with the toString overrides
     * above.
     */
    public static ProtectionAlgoType parseName(String name) {
        if (TextUtils.equals(name, "MC_V1"))
            return MC_1;
        if (TextUtils.equals(name, "MC_V2"))
            return MC_2;
        if (TextUtils.equals(name, "CAUSEUR"))
            return CAUSEUR;
        if (TextUtils.equals(name, "CAUSEURFR"))
            return CAUSEUR_FR;
        if (TextUtils.equals(name, "TRANSITIONSENERGIES"))
            return TRANSITIONS_ENERGIES;
        if (TextUtils.equals(name, "FFMEDIA"))
            return FFMEDIA;
        if (TextUtils.equals(name, "ROLLINGSTONES"))
            return ROLLINGSTONES;
        if (TextUtils.equals(name, "REFORME"))
            return REFORME;
        if (TextUtils.equals(name, "ESSOR"))
            return ESSOR;
        if (TextUtils.equals(name, "POLITIS"))
            return POLITIS;
        else
            return NONE;
    }
}
