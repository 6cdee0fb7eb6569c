/*
 * Spring Data repository over ValidationRuleResult rows, each tied to a job through
 * validationJobId. Its queries build SummaryResult objects through JPQL constructor expressions
 * that aggregate rows per rule into passed and failed counts. Other queries derive an overall job
 * status or bulk-delete a job's rows. Most methods come in pairs: one covers all rows of a job,
 * and the other is limited to one guidelines value.
 */
package eu.bratavex.validatorapi.repositories;

import eu.bratavex.validatorapi.entities.SummaryResult;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ValidationResultRepository extends JpaRepository<ValidationRuleResult, Integer> {

    /**
     * Within each (ruleName, ruleWeight) group, a COUNT over a CASE with no ELSE counts only the
     * matching rows: statuses SUCCESS, SUCCESS, FAILURE give passed 2 and failed 1. Rows with any
     * other status, such as ERROR, count toward neither total.
     */
    @Query("SELECT NEW eu.bratavex.validatorapi.entities.SummaryResult(sr.ruleName, sr.ruleWeight," +
            "COUNT(CASE WHEN sr.status = 'SUCCESS' THEN 1 END) AS passed_records, " +
            "COUNT(CASE WHEN sr.status = 'FAILURE' THEN 1 END) AS failed_records) " +
            "FROM ValidationRuleResult sr " +
            "WHERE sr.validationJobId = :id " +
            "GROUP BY sr.ruleName, sr.ruleWeight")
    List<SummaryResult> getSummaryResult(@Param("id") int id);

    /**
     * Returns FAILURE when at least one row of the job has status FAILURE or a non-null
     * internalError. A job with no rows yields SUCCESS, because the COUNT is then 0.
     */
    @Query("SELECT CASE WHEN COUNT(vr) > 0 THEN 'FAILURE' ELSE 'SUCCESS' END " +
            "FROM ValidationRuleResult vr WHERE vr.validationJobId = :id AND (vr.status = 'FAILURE' OR vr.internalError != null)")
    String getStatus(@Param("id") int id);


    /**
     * Groups by every descriptive column, including internalError, so rows of one rule that differ
     * in any of them become separate summaries. Passed counts SUCCESS rows; failed counts FAILURE
     * and ERROR rows. The subquery scans all rows with the same rule and job, where COUNT(DISTINCT
     * ruleName) is 1, so it gives ERROR if any row is ERROR, else FAILURE if any row is FAILURE,
     * else SUCCESS. For example, SUCCESS, FAILURE, ERROR gives ERROR, and SUCCESS, FAILURE gives
     * FAILURE. hasErrors and hasWarnings are true when any grouped row has that flag set.
     */
    @Query( "SELECT NEW eu.bratavex.validatorapi.entities.SummaryResult(" +
            "sr.ruleName, sr.ruleWeight, sr.ruleId, sr.requirement_level, sr.description, " +
            "sr.fair_principles, sr.link, sr.guidelines, sr.internalError," +
            "COUNT(CASE WHEN sr.status = 'SUCCESS' THEN 1 END) AS passedRecords," +
            "COUNT(CASE WHEN sr.status = 'FAILURE' OR sr.status = 'ERROR' THEN 1 END) AS failedRecords," +
            "(SELECT CASE WHEN COUNT(DISTINCT CASE WHEN vr.status = 'ERROR' THEN vr.ruleName END) = COUNT(DISTINCT vr.ruleName) THEN 'ERROR' " +
            "WHEN COUNT(DISTINCT CASE WHEN vr.status = 'FAILURE' THEN vr.ruleName END) = COUNT(DISTINCT vr.ruleName) THEN 'FAILURE' " +
            "ELSE 'SUCCESS' END " +
            "FROM eu.bratavex.validatorapi.entities.ValidationRuleResult vr " +
            "WHERE vr.ruleName = sr.ruleName and sr.validationJobId=vr.validationJobId),"+
            "CASE WHEN COUNT(CASE WHEN has_errors IS TRUE THEN 1 END) > 0 THEN TRUE ELSE FALSE END AS hasErrors," +
            "CASE WHEN COUNT(CASE WHEN has_warnings IS TRUE THEN 1 END) > 0 THEN TRUE ELSE FALSE END AS hasWarnings)" +
            "FROM eu.bratavex.validatorapi.entities.ValidationRuleResult sr " +
            "WHERE sr.validationJobId = :id " +
            "GROUP BY sr.ruleName, sr.ruleWeight, sr.ruleId, sr.description, sr.fair_principles, sr.link, sr.requirement_level, sr.guidelines, " +
            " sr.internalError, sr.validationJobId " +
            "ORDER BY sr.ruleName")
    List<SummaryResult> getFullSummaryResult(@Param("id") int id);

    /**
     * Derived query that returns every rule result row of the job, unaggregated.
     */
    List<ValidationRuleResult> findByValidationJobId(int validationJobId);


    /**
     * Computes the same counts as the job-wide getSummaryResult, but only over rows whose
     * guidelines equal the argument.
     */
    @Query("SELECT NEW eu.bratavex.validatorapi.entities.SummaryResult(sr.ruleName, sr.ruleWeight," +
            "COUNT(CASE WHEN sr.status = 'SUCCESS' THEN 1 END) AS passed_records, " +
            "COUNT(CASE WHEN sr.status = 'FAILURE' THEN 1 END) AS failed_records) " +
            "FROM ValidationRuleResult sr " +
            "WHERE sr.validationJobId = :id and sr.guidelines = :guidelines " +
            "GROUP BY sr.ruleName, sr.ruleWeight")
    List<SummaryResult> getSummaryResult(@Param("id") int id, @Param("guidelines") String guidelines);

    /**
     * Applies the same rule as the job-wide getStatus within one guidelines value; if no rows
     * match, it yields SUCCESS.
     */
    @Query("SELECT CASE WHEN COUNT(vr) > 0 THEN 'FAILURE' ELSE 'SUCCESS' END " +
            "FROM ValidationRuleResult vr WHERE vr.validationJobId = :id AND vr.guidelines = :guidelines AND (vr.status = 'FAILURE' OR vr.internalError != null)")
    String getStatus(@Param("id") int id, @Param("guidelines") String guidelines);


    /**
     * Guidelines-limited form of getFullSummaryResult. The outer rows are filtered by guidelines,
     * but the status subquery matches only rule name and job, so it also sees rows of other
     * guidelines that share the rule name. With no ORDER BY, row order is left to the database.
     */
    @Query("SELECT NEW eu.bratavex.validatorapi.entities.SummaryResult(" +
            "sr.ruleName, sr.ruleWeight, sr.ruleId, sr.requirement_level, sr.description, " +
            "sr.fair_principles, sr.link, sr.guidelines, sr.internalError," +
            "COUNT(CASE WHEN sr.status = 'SUCCESS' THEN 1 END) AS passedRecords," +
            "COUNT(CASE WHEN sr.status = 'FAILURE' OR sr.status = 'ERROR' THEN 1 END) AS failedRecords," +
            "(SELECT CASE WHEN COUNT(DISTINCT CASE WHEN vr.status = 'ERROR' THEN vr.ruleName END) = COUNT(DISTINCT vr.ruleName) THEN 'ERROR' " +
            "WHEN COUNT(DISTINCT CASE WHEN vr.status = 'FAILURE' THEN vr.ruleName END) = COUNT(DISTINCT vr.ruleName) THEN 'FAILURE' " +
            "ELSE 'SUCCESS' END " +
            "FROM eu.bratavex.validatorapi.entities.ValidationRuleResult vr " +
            "WHERE vr.ruleName = sr.ruleName and sr.validationJobId=vr.validationJobId),"+
            "CASE WHEN COUNT(CASE WHEN has_errors IS TRUE THEN 1 END) > 0 THEN TRUE ELSE FALSE END AS hasErrors," +
            "CASE WHEN COUNT(CASE WHEN has_warnings IS TRUE THEN 1 END) > 0 THEN TRUE ELSE FALSE END AS hasWarnings)" +
            "FROM eu.bratavex.validatorapi.entities.ValidationRuleResult sr " +
            "WHERE sr.validationJobId = :id AND sr.guidelines = :guidelines " +
            "GROUP BY sr.ruleName, sr.ruleWeight, sr.ruleId, sr.requirement_level, sr.description, sr.fair_principles, sr.link, sr.description, sr.internalError, sr.validationJobId, sr.guidelines")
    List<SummaryResult> getFullSummaryResult(@Param("id") int id, @Param("guidelines") String guidelines);

    /**
     * Bulk JPQL delete of all the job's rows in its own transaction. As a bulk operation it does
     * not load the entities, so ValidationRuleResult instances already in the persistence context
     * are left as they were.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ValidationRuleResult vr WHERE vr.validationJobId = :validationJobId")
    void customDelete(int validationJobId);

    /**
     * Same bulk delete limited to one guidelines value; the job's rows for other guidelines stay
     * in place.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ValidationRuleResult vr WHERE vr.validationJobId = :validationJobId and vr.guidelines =:guidelines")
    void customDeleteByGuidelines(int validationJobId, String guidelines);

}
