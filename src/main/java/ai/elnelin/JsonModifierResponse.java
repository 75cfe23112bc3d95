/*
 * Holds a modified JSON string together with experiment and combination labels, and renders all
 * three as a multi-line text block.
 */
package ai.elnelin;

class JsonModifierResponse {
    String modifiedJson;
    String experiment;
    String combination;

    public JsonModifierResponse(String modifiedJson, String experiment, String combination) {
        this.modifiedJson = modifiedJson;
        this.experiment = experiment;
        this.combination = combination;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes without escaping, so a null field prints as
        // 'null'.
        return "ModifierResponse {\n" +
                "mergedJson='" + modifiedJson + '\'' +
                ",\n" +
                "experiment='" + experiment + '\'' +
                ",\n" +
                "combination='" + combination + '\'' +
                '}';
    }
}
