/*
 * Handles the Map that XmlProcessor leaves in the body, with its issues and results lists. Each
 * job id gets one writer, opened on first use and kept in a shared map across exchanges until
 * clearJob closes and removes it. Every line is flushed at once, so the file holds every record
 * written so far while the job is still running. The exchange must carry an Integer
 * totalRecordsProcessed header, which the database limit compares to numberOfRecords.
 */
package eu.bratavex.validatorapi.processors;

import eu.bratavex.validatorapi.entities.ValidationIssue;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;
import eu.bratavex.validatorapi.repositories.ValidationIssueRepository;
import eu.bratavex.validatorapi.repositories.ValidationResultRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Appends each record's issues and results as one JSON line to the job's results file, and stores
 * them in the database only for the job's first numberOfRecords records.
 */
@Component
public class FileAndDbLimitProcessor implements Processor {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Keyed by job id, so separate jobs write separate files; a ConcurrentHashMap allows access
     * from several threads.
     */
    private final Map<Integer, BufferedWriter> writers = new ConcurrentHashMap<>();

    /**
     * Relative to the working directory unless the property is set; ValidationApiTest points it at
     * a temporary directory.
     */
    @Value("${validation.results-dir:results}")
    String resultsDir;

    @Autowired
    ValidationIssueRepository validationIssueRepository;

    @Autowired
    ValidationResultRepository validationResultRepository;

    @Override
    @SuppressWarnings("unchecked")
    public void process(Exchange exchange) throws Exception {
        ValidationJob job = exchange.getIn().getHeader("ValidationJob", ValidationJob.class);
        Map<String, Object> body = exchange.getIn().getBody(Map.class);

        BufferedWriter writer = writers.get(job.id);
        if (writer == null) {
            // createDirectories also succeeds when the directory already exists. The file is
            // opened to append, so a file left from an earlier run with the same job id grows
            // instead of starting over.
            Path dir = Files.createDirectories(Paths.get(resultsDir));
            writer = Files.newBufferedWriter(dir.resolve(job.id + ".json"), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writers.put(job.id, writer);
        }
        // Writes one record per line as its serialized Map; job 12, for example, writes to 12.json
        // in the results directory.
        writer.write(objectMapper.writeValueAsString(body));
        writer.newLine();
        writer.flush();

        // Records over the limit reach only the file: with numberOfRecords 4, a record counted 5
        // is written above but not saved here.
        if (exchange.getIn().getHeader("totalRecordsProcessed", Integer.class) <= job.numberOfRecords) {
            validationIssueRepository.saveAll((List<ValidationIssue>) body.get("issues"));
            validationResultRepository.saveAll((List<ValidationRuleResult>) body.get("results"));
        }
    }

    /**
     * Closes and forgets the job's writer.
     */
    public void clearJob(int id) throws IOException {
        // Does nothing for a job with no open writer, so a second call for the same id has no
        // effect.
        BufferedWriter writer = writers.remove(id);
        if (writer != null) {
            writer.close();
        }
    }
}
