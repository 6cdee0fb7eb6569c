/*
 * Answer form of a stored per-rule summary of a job: the rule's details, its status, its passed
 * and failed record counts and its error and warning flags. The snake_case names become JSON keys,
 * as ValidationApiTest reads passed_records.
 */
package eu.bratavex.validator.api.response;

import lombok.Data;

@Data
public class SummaryResultDto {

    private int validationJobId;

    private String ruleName;

    private String ruleId;

    private int rule_weight;

    private String requirement_level;

    private String description;

    private String fair_principles;

    private String link;

    private String guidelines;

    private String internal_error;

    private String rule_status;

    private long passed_records;

    private long failed_records;

    private boolean has_errors;

    private boolean has_warnings;
}
