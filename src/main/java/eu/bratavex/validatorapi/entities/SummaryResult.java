/*
 * JPA entity of summary_results, holding one row per rule and guidelines of a job with the rule's
 * details and how many records passed and failed. Its two constructors let JPQL constructor
 * expressions build it from grouped results. Neither constructor sets validationJobId, which
 * DBFinalizingProcessor.summarize fills in before saving.
 */
package eu.bratavex.validatorapi.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JPA needs a no-argument constructor, and it has to be declared because the two explicit
 * constructors would otherwise leave the class without one.
 */
@Entity
@Table(name = "summary_results")
@Data
@NoArgsConstructor
public class SummaryResult {

    /**
     * An Integer rather than an int, so a row built by a constructor has a null id until saving
     * lets the database assign it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private int validationJobId;

    private String ruleName;

    private String ruleId;

    private int rule_weight;

    private String requirement_level;

    /**
     * A TEXT column, so long descriptions are not bound by a default varchar length.
     */
    @Column(columnDefinition = "TEXT")
    private String description;

    private String fair_principles;

    private String link;

    private String guidelines;

    /**
     * Also TEXT, since it holds exception messages of any length.
     */
    @Column(columnDefinition = "TEXT")
    private String internal_error;

    private String rule_status;

    private long passed_records;

    private long failed_records;

    private boolean has_errors;

    private boolean has_warnings;

    /**
     * Called by the JPQL of ValidationResultRepository.getSummaryResult.
     */
    public SummaryResult(String ruleName, int rule_weight, long passed_records, long failed_records) {
        this.ruleName = ruleName;
        this.rule_weight = rule_weight;
        this.passed_records = passed_records;
        this.failed_records = failed_records;
    }

    /**
     * Called by the JPQL of ValidationResultRepository.getFullSummaryResult.
     */
    public SummaryResult(String ruleName, int rule_weight, String ruleId, String requirement_level,
                         String description, String fair_principles, String link, String guidelines,
                         String internal_error, long passed_records, long failed_records, String rule_status,
                         boolean has_errors, boolean has_warnings) {
        // Delegates so that the name, weight and counts are set in one place. The parameter order
        // puts rule_weight before ruleId and the counts after internal_error, and a JPQL select
        // must list its values in that order.
        this(ruleName, rule_weight, passed_records, failed_records);
        this.ruleId = ruleId;
        this.requirement_level = requirement_level;
        this.description = description;
        this.fair_principles = fair_principles;
        this.link = link;
        this.guidelines = guidelines;
        this.internal_error = internal_error;
        this.rule_status = rule_status;
        this.has_errors = has_errors;
        this.has_warnings = has_warnings;
    }
}
