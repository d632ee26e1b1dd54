package modelClasses;

/**
 * A set of hours-of-service rules, by its id and name.
 */
public class RuleSet {

    private final int rulesetId;
    private final String rulesetName;

    public RuleSet(int rulesetId, String rulesetName) {
        this.rulesetId = rulesetId;
        this.rulesetName = rulesetName;
    }

    public int getRulesetId() {
        return rulesetId;
    }

    public String getRulesetName() {
        return rulesetName;
    }

    @Override
    public String toString() {
        return rulesetName;
    }
}
