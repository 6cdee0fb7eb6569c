/*
 * Read-only JPQL queries over the ValidationIssue rows of one validation job, split by issue type
 * ERROR or WARNING and optionally by rule name. Each query returns raw Object[] rows whose element
 * order follows its SELECT list, so callers read columns by position. Grouping by every selected
 * column makes the rows distinct: an issue stored twice with the same text, record URL and
 * suggestion comes back once.
 */
package eu.bratavex.validatorapi.repositories;

import eu.bratavex.validatorapi.entities.ValidationIssue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The four per-rule queries return rows of [issueText, recordUrl, suggestion], so the URL is at
 * index 1; a rule with no matching issues yields an empty list.
 */
@Repository
public interface ValidationIssueRepository extends JpaRepository<ValidationIssue, Long> {

    /**
     * For grouped warnings per rule
     */
    @Query("SELECT vi.issueText, vi.recordUrl, vi.suggestion " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'WARNING' AND vi.validationJobId =:id AND vi.ruleName =:ruleName)" +
            "GROUP BY vi.issueText, vi.recordUrl, vi.suggestion")
    List<Object[]> getWarnings(@Param("id") int id, @Param("ruleName") String ruleName);

    /**
     * For grouped errors per rule
     */
    @Query("SELECT vi.issueText, vi.recordUrl, vi.suggestion " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'ERROR'  AND vi.validationJobId =:id AND vi.ruleName =:ruleName)" +
            "GROUP BY vi.issueText, vi.recordUrl, vi.suggestion")
    List<Object[]> getErrors(@Param("id") int id, @Param("ruleName") String ruleName);

    /**
     * For grouped errors with record URLs per rule
     */
    @Query("SELECT vi.issueText, vi.recordUrl, vi.suggestion " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'ERROR' AND vi.validationJobId =:id AND vi.ruleName=:ruleName)" +
            "GROUP BY vi.issueText, vi.recordUrl, vi.suggestion")
    List<Object[]> getAllErrorsRecordUrlsByRuleName(@Param("id") int id, @Param("ruleName") String ruleName);

    /**
     * For grouped warnings with record URLs per rule
     */
    @Query("SELECT vi.issueText, vi.recordUrl, vi.suggestion " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'WARNING' AND vi.validationJobId =:id AND vi.ruleName=:ruleName)" +
            "GROUP BY vi.issueText, vi.recordUrl, vi.suggestion")
    List<Object[]> getAllWarningsRecordUrlsByRuleName(@Param("id") int id, @Param("ruleName") String ruleName);


    /**
     * Job-wide errors use a different column order, [ruleName, issueText, suggestion, recordUrl],
     * so here the URL is at index 3, not index 1 as in the per-rule queries.
     */
    @Query("SELECT vi.ruleName, vi.issueText, vi.suggestion, vi.recordUrl " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'ERROR' AND vi.validationJobId =:id)" +
            "GROUP BY vi.ruleName, vi.issueText, vi.suggestion, vi.recordUrl")
    List<Object[]> getAllErrors(@Param("id") int id);

    /**
     * Same column order as getAllErrors, applied to WARNING issues.
     */
    @Query("SELECT vi.ruleName, vi.issueText, vi.suggestion, vi.recordUrl " +
            "FROM ValidationIssue vi " +
            "WHERE (vi.issueType = 'WARNING' AND vi.validationJobId =:id)" +
            "GROUP BY vi.ruleName, vi.issueText, vi.suggestion, vi.recordUrl, vi.suggestion")
    List<Object[]> getAllWarnings(@Param("id") int id);

}
