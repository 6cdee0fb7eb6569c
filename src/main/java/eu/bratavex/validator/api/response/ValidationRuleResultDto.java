/*
 * Answer form of one rule's outcome on one record, as validateResponse returns it: the rule's
 * details, the status SUCCESS, FAILURE or ERROR that XmlProcessor sets, the score and the error or
 * warning flag.
 */
package eu.bratavex.validator.api.response;

import lombok.Data;

@Data
public class ValidationRuleResultDto {

    private int validationJobId;

    private String guidelines;

    private String ruleName;

    private String ruleId;

    private int ruleWeight;

    private String recordUrl;

    private String requirement_level;

    private String description;

    private String fair_principles;

    private String link;

    private String internalError;

    private String status;

    private double score;

    private boolean hasErrors;

    private boolean hasWarnings;
}
