/*
 * Answer form of one issue that one rule found in one record, without the suggestion.
 */
package eu.bratavex.validator.api.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ValidationIssueDto {

    private int validationJobId;

    private String ruleName;

    private String ruleId;

    private String recordUrl;

    private String issueText;

    private String issueType;
}
