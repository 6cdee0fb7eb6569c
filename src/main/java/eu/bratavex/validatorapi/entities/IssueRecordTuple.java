package eu.bratavex.validatorapi.entities;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One row of getAllErrorsRecordUrlsByRuleName or getAllWarningsRecordUrlsByRuleName, in its order.
 */
@Data
@AllArgsConstructor
public class IssueRecordTuple {

    private String issueText;

    private String recordUrl;

    /**
     * Only the first suggestion seen for a description survives grouping.
     */
    private String suggestion;
}
