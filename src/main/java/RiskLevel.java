import java.util.Comparator;

/**
 * Helper class for getting Risk level impact 
 *
 */
enum RiskLevel {
    LOW_RISK("Low Risk", 1, "sev1"), 
    MEDIUM_RISK("Medium Risk", 2, "sev2"),
    HIGH_RISK("High Risk", 3, "sev3");
    
    private final String value;
    private final int riskLevel;
    private final String htmlClass;
    public static final Comparator<RiskLevel> riskLevelComparator;
    
    static {
        riskLevelComparator = new Comparator<RiskLevel>() {
                        @Override
                        public int compare(RiskLevel d1, RiskLevel d2) {
                            // Descending order: HIGH_RISK (3) sorts before LOW_RISK (1). For
                            // example, compare(LOW, HIGH) gives -1*(1-3) = 2.
                            return -1 * (d1.getRiskLevel() - d2.getRiskLevel());
                        }
            };
    }
    
    RiskLevel(String value, int riskLevel, String htmlClass) {
        this.value = value;
        this.riskLevel = riskLevel;
        this.htmlClass = htmlClass;
    }
    
    /**
     * Get RiskLevel Instance From the Value
     * @param value
     * @return RiskLevel - specified by given Value , null if does not match with any
     */
    public static RiskLevel getInstance(String value) {
        // Null or empty input yields null. Matching trims the input and ignores case, so " high
        // risk " maps to HIGH_RISK.
        if (value != null && !value.isEmpty()) {
            for (RiskLevel risk : RiskLevel.values()) {
                if (risk.getValue().equalsIgnoreCase(value.trim())) {
                    return risk;
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Get RiskLevel Instance From the Value
     * @param value
     * @return RiskLevel - specified by given Value , null if does not match with any
     */
    public static RiskLevel getInstance(int value) {
        // Early exit for numbers outside the 1-3 range used by the constants.
        if (value < 1 || value > 3) {
            return null;
        }
        for (RiskLevel risk : RiskLevel.values()) {
            if (risk.getRiskLevel() == value) {
                return risk;
            }
        }
        return null;
    }
    

    public int getRiskLevel() {
        return riskLevel;
    }
    
    public String getHtmlClass() {
        return htmlClass;
    }

    public String getValue() {
        return value;
    }
    
    /**
     * Picks the constant with the smallest riskLevel, LOW_RISK with the current values; the first
     * one wins on ties.
     */
    public static RiskLevel getLowestRisk() {
        int level = Integer.MAX_VALUE;
        RiskLevel r = null;
        for (RiskLevel risk : RiskLevel.values()) {
            if (risk.getRiskLevel() < level) {
                r = risk;
                level = risk.getRiskLevel();
            }
        }
        return r;
    }
}
