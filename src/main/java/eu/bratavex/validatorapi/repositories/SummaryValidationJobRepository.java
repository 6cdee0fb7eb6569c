/*
 * Spring Data repository for SummaryResult entities with Integer ids; its one derived query lists
 * a job's summaries sorted by rule name, ascending.
 */
package eu.bratavex.validatorapi.repositories;

import eu.bratavex.validatorapi.entities.SummaryResult;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SummaryValidationJobRepository extends JpaRepository<SummaryResult, Integer> {
    List<SummaryResult> findByValidationJobIdOrderByRuleName(int validationJobId);
}
