/*
 * Spring Data repository for ValidationJob entities with Integer ids, adding one paged query for
 * the most recent jobs.
 */
package eu.bratavex.validatorapi.repositories;

import eu.bratavex.validatorapi.entities.ValidationJob;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ValidationJobRepository extends JpaRepository<ValidationJob, Integer> {
    /**
     * Orders newest first by startDate, and the Pageable caps the count: page 0 of size 5 returns
     * the five latest jobs.
     */
    @Query("SELECT vj FROM ValidationJob vj ORDER BY vj.startDate DESC")
    List<ValidationJob> getLatestValidationJobs(Pageable pageable);
}
