package com.mirabex.tunekast3.utils.calculations;

/** Which layout size UiCalculations.calculateAndSetup sets. */
public enum CalculationTypes {
    /**
     * The only value; UiCalculations.calculateAndSetup sets the width for any type other than this
     * one.
     */
    Height
}
