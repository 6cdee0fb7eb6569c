/*
 * JPA entity mapped to the validation_results table. Each row holds one rule's outcome for one
 * record within a validation job, along with the rule's descriptive metadata, status, score and
 * error and warning flags. Lombok @Data supplies the getters and setters that the rule-result
 * mapper calls.
 */
package eu.bratavex.validatorapi.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "validation_results")
@IdClass(ValidationRuleResult.class)
@Data
public class ValidationRuleResult implements Serializable {

    @Id
    @Column(name = "validation_job_id")
    public int validationJobId;

    @Column(name = "guidelines")
    public String guidelines;

    @Id
    @Column(name = "rule_name")
    public String ruleName;

    @Id
    @Column(name = "rule_id")
    public String ruleId;

    @Id
    @Column(name = "rule_weight")
    public int ruleWeight;

    @Id
    @Column(name = "record_url")
    public String recordUrl;

    @Column(name = "requirement_level")
    public String requirement_level;

    @Column(name = "description", columnDefinition = "TEXT")
    public String description;

    @Column(name = "fair_principles")
    public String fair_principles;

    @Column(name = "link")
    public String link;

    @Column(name = "internal_error")
    public String internalError;

    @Column(name = "status")
    public String status;

    @Column(name = "score")
    public double score;

    @Column(name = "has_errors")
    public boolean hasErrors;

    @Column(name = "hasWarnings")
    public boolean hasWarnings;


}
