/*
 * JPA entity of validation_issues, holding one failed rule on one record with the text and
 * suggestion that XmlProcessor gives it.
 */
package eu.bratavex.validatorapi.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "validation_issues")
@Data
public class ValidationIssue {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private int validationJobId;

    private String ruleName;

    private String ruleId;

    private String recordUrl;

    private String issueText;

    /**
     * ERROR or WARNING.
     */
    private String issueType;

    /**
     * Kept for the grouped error and warning lists; ValidationIssueDto has no such field.
     */
    private String suggestion;
}
