/*
 * Runs once a job's records are stored, with the job in the ValidationJob header. It builds
 * per-rule summaries from the stored results, saves them, derives the job's numbers from the saved
 * list and writes the job back. The fair pass runs only when hasFair is TRUE.
 */
package eu.bratavex.validatorapi.processors;

import eu.bratavex.validatorapi.entities.SummaryResult;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.repositories.SummaryValidationJobRepository;
import eu.bratavex.validatorapi.repositories.ValidationJobRepository;
import eu.bratavex.validatorapi.repositories.ValidationResultRepository;

import java.util.Date;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Ends a job: stores the per-rule summaries of its guidelines (and of fair when the job has them),
 * sets the scores, status and records tested, and marks it COMPLETED.
 */
@Component
public class DBFinalizingProcessor implements Processor {

    @Autowired
    ValidationResultRepository validationResultRepository;

    @Autowired
    SummaryValidationJobRepository summaryValidationJobRepository;

    @Autowired
    ValidationJobRepository validationJobRepository;

    @Override
    public void process(Exchange exchange) {
        ValidationJob job = exchange.getIn().getHeader("ValidationJob", ValidationJob.class);

        // The summaries come first because the score and the records-tested count are computed
        // from them.
        List<SummaryResult> summaries = summarize(job.id, job.guidelines);
        job.score = score(summaries);
        job.status = validationResultRepository.getStatus(job.id, job.guidelines);
        // Records tested is the largest passed-plus-failed count over the rules: two records
        // checked by every rule give 2, and no summaries give 0.
        job.recordsTested = (int) summaries.stream()
                .mapToLong(s -> s.getPassed_records() + s.getFailed_records()).max().orElse(0);
        job.isBasicComplete = true;

        // Otherwise fairScore and isFairComplete keep whatever the job already held.
        if (Boolean.TRUE.equals(job.hasFair)) {
            job.fairScore = score(summarize(job.id, "fair"));
            job.isFairComplete = true;
        }

        job.progress = "COMPLETED";
        job.endDate = new Date();
        // save writes the header's object back over the row, so every field set above lands in one
        // update.
        validationJobRepository.save(job);
    }

    /**
     * Sets the job id on each summary, which the JPQL constructors leave unset, and returns the
     * saved list.
     */
    private List<SummaryResult> summarize(int id, String guidelines) {
        List<SummaryResult> summaries = validationResultRepository.getFullSummaryResult(id, guidelines);
        summaries.forEach(s -> s.setValidationJobId(id));
        return summaryValidationJobRepository.saveAll(summaries);
    }

    /**
     * The weighted share of passing records over the rules, as a percentage; 0 with no results.
     */
    static double score(List<SummaryResult> summaries) {
        double weighted = 0;
        double weights = 0;
        for (SummaryResult s : summaries) {
            weighted += (double) s.getRule_weight() * s.getPassed_records() / (s.getPassed_records() + s.getFailed_records());
            weights += s.getRule_weight();
        }
        return weights == 0 ? 0 : weighted / weights * 100;
    }
}
