/*
 * Serves the validator's HTTP API: it creates jobs and hands them to Camel queues, reads jobs,
 * stored summaries and grouped issues back from the repositories, deletes results, and runs
 * one-off OAI-PMH and DOI lookups through Camel endpoints. A new job is saved first so that it has
 * an id. Its entity then travels in the ValidationJob header, where the processors read and change
 * it, and readers see progress IN_PROGRESS until processing ends. Entity answers pass through the
 * mappers rather than leaving the controller directly.
 */
package eu.bratavex.validatorapi.controllers;

import eu.bratavex.validator.api.response.IssueDescriptorDto;
import eu.bratavex.validator.api.response.SummaryResultDto;
import eu.bratavex.validator.api.response.ValidationJobDto;
import eu.bratavex.validatorapi.entities.IssueRecordTuple;
import eu.bratavex.validatorapi.entities.ValidationIssue;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;
import eu.bratavex.validatorapi.mapper.IssueDescriptorDtoMapper;
import eu.bratavex.validatorapi.mapper.SummaryResultMapper;
import eu.bratavex.validatorapi.mapper.ValidationIssueMapper;
import eu.bratavex.validatorapi.mapper.ValidationJobMapper;
import eu.bratavex.validatorapi.mapper.ValidationRequestMapper;
import eu.bratavex.validatorapi.repositories.SummaryValidationJobRepository;
import eu.bratavex.validatorapi.repositories.ValidationIssueRepository;
import eu.bratavex.validatorapi.repositories.ValidationJobRepository;
import eu.bratavex.validatorapi.repositories.ValidationResultRepository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.http.base.HttpOperationFailedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ValidationController {

    /**
     * Used both for fire-and-forget queueing of jobs and for the synchronous request-reply calls
     * of the one-off lookups.
     */
    @Autowired
    ProducerTemplate producerTemplate;

    @Autowired
    ValidationJobRepository validationJobRepository;

    @Autowired
    ValidationResultRepository validationResultRepository;

    @Autowired
    ValidationIssueRepository validationIssueRepository;

    @Autowired
    SummaryValidationJobRepository summaryValidationJobRepository;

    @Autowired
    ValidationJobMapper validationJobMapper;

    @Autowired
    SummaryResultMapper summaryResultMapper;

    @Autowired
    IssueDescriptorDtoMapper issueDescriptorDtoMapper;

    @Autowired
    ValidationIssueMapper validationIssueMapper;

    @Autowired
    ValidationRequestMapper validationRequestMapper;

    /**
     * Answers at once with the saved job while the validation runs after the message is queued, so
     * a caller polls getValidationJob until progress leaves IN_PROGRESS, as runJob in
     * ValidationApiTest does.
     */
    @PostMapping("/validation-jobs")
    public ValidationJobDto createValidationJob(@RequestBody ValidationJobDto request,
                                                @RequestParam(defaultValue = "false") boolean allPages) {
        ValidationJob job = validationJobMapper.toValidationJob(request);
        // startDate and progress are set here whatever the request held.
        job.startDate = new Date();
        job.progress = "IN_PROGRESS";
        // Saving first gives the job its generated id, which the processors use for the result
        // rows and for the results file name.
        job = validationJobRepository.save(job);
        // The job is mapped before dispatch, so the answer shows it as just saved even though the
        // same entity object is then handed on and changed by processing.
        ValidationJobDto answer = validationJobMapper.toDto(job);

        // The base URL is used as given. The set is URL-encoded, so a set "a b:c" adds
        // "&set=a+b%3Ac". A null or blank set is left out of the request.
        String endpoint = job.baseUrl + "?verb=ListRecords&metadataPrefix=oai_dc";
        if (job.set != null && !job.set.isBlank()) {
            endpoint += "&set=" + URLEncoder.encode(job.set, StandardCharsets.UTF_8);
        }
        Map<String, Object> headers = new HashMap<>();
        headers.put("oaiEndpoint", endpoint);
        headers.put("ValidationJob", job);
        headers.put("NumberOfRecords", job.numberOfRecords);
        // Both the requested count and one less go along as headers; with numberOfRecords 2 they
        // are 2 and 1.
        headers.put("adjustedNumberOfRecords", job.numberOfRecords - 1);
        // A seda queue is asynchronous, so this call returns once the message is queued. The body
        // is null and the job travels only in the headers. allPages picks the queue whose run over
        // every page validatesAllPages checks.
        producerTemplate.sendBodyAndHeaders(allPages ? "seda:oaipmh-file" : "seda:oaipmh", null, headers);
        return answer;
    }

    @GetMapping("/validation-jobs/{id}")
    public ResponseEntity<ValidationJobDto> getValidationJob(@PathVariable int id) {
        // ResponseEntity.of answers 404 with no body for an unknown id and 200 with the mapped job
        // otherwise.
        return ResponseEntity.of(validationJobRepository.findById(id).map(validationJobMapper::toDto));
    }

    @GetMapping("/validation-jobs")
    public List<ValidationJobDto> getLatestValidationJobs(@RequestParam(defaultValue = "10") int limit) {
        // Only the first page, of size limit, is read; PageRequest refuses a limit below 1 with
        // IllegalArgumentException. ValidationApiTest checks that the newest job comes first.
        return validationJobRepository.getLatestValidationJobs(PageRequest.of(0, limit)).stream()
                .map(validationJobMapper::toDto).collect(Collectors.toList());
    }

    @GetMapping("/validation-jobs/{id}/summary")
    public List<SummaryResultDto> getSummary(@PathVariable int id) {
        // Reads the per-rule rows that DBFinalizingProcessor saves through the same repository
        // when a job ends.
        return summaryValidationJobRepository.findByValidationJobIdOrderByRuleName(id).stream()
                .map(summaryResultMapper::toDto).collect(Collectors.toList());
    }

    @GetMapping("/validation-jobs/{id}/errors")
    public List<IssueDescriptorDto> getErrors(@PathVariable int id, @RequestParam String ruleName) {
        // Errors and warnings differ only in the repository query, and both feed the same
        // grouping.
        return toDescriptors(validationIssueRepository.getAllErrorsRecordUrlsByRuleName(id, ruleName));
    }

    @GetMapping("/validation-jobs/{id}/warnings")
    public List<IssueDescriptorDto> getWarnings(@PathVariable int id, @RequestParam String ruleName) {
        return toDescriptors(validationIssueRepository.getAllWarningsRecordUrlsByRuleName(id, ruleName));
    }

    /**
     * Each row must hold three strings in the order issue text, record URL, suggestion, as
     * IssueRecordTuple takes them; a non-String column fails with ClassCastException. The mapper
     * then merges rows with the same text into one descriptor in first-seen order and keeps the
     * first suggestion, as RulesTest checks.
     */
    private List<IssueDescriptorDto> toDescriptors(List<Object[]> rows) {
        return issueDescriptorDtoMapper.groupToDescriptors(rows.stream()
                .map(row -> new IssueRecordTuple((String) row[0], (String) row[1], (String) row[2]))
                .collect(Collectors.toList()));
    }

    @DeleteMapping("/validation-jobs/{id}/results")
    public void deleteResults(@PathVariable int id, @RequestParam(required = false) String guidelines) {
        // Without guidelines every result of the job is deleted. With guidelines, only the results
        // of those guidelines go; for example, "fair" leaves the "dc" rows, as
        // listsLatestJobsAndDeletesResults checks.
        if (guidelines == null) {
            validationResultRepository.customDelete(id);
        } else {
            validationResultRepository.customDeleteByGuidelines(id, guidelines);
        }
    }

    /**
     * Validates one OAI-PMH response without storing anything.
     */
    @GetMapping("/oai")
    @SuppressWarnings("unchecked")
    public Object validateResponse(@RequestParam String endpoint, @RequestParam String guidelines,
                                   @RequestParam(defaultValue = "false") boolean hasFair) {
        // The job is never saved, so its id stays 0 and every row built for it carries
        // validationJobId 0.
        ValidationJob job = new ValidationJob();
        // The base URL is the endpoint up to the first '?', so "x/oai?verb=GetRecord" gives
        // "x/oai"; an endpoint without '?' is kept whole.
        job.baseUrl = endpoint.split("\\?")[0];
        job.guidelines = guidelines;
        job.hasFair = hasFair;
        // A direct endpoint runs the route in this thread, and requestBodyAndHeaders waits for the
        // reply body.
        Object body = producerTemplate.requestBodyAndHeaders("direct:oai", null,
                Map.of("oaiEndpoint", endpoint, "ValidationJob", job));
        // A reply that is not a Map is returned as it is; one example is the error text for an
        // unsupported endpoint that validatesOneResponse checks.
        if (!(body instanceof Map)) {
            return body;
        }
        Map<String, List<?>> result = (Map<String, List<?>>) body;
        // A Map reply is read as the issues and results lists that XmlProcessor builds. Each
        // element is cast before mapping, so any other element type fails with ClassCastException.
        return Map.of(
                "issues", result.get("issues").stream()
                        .map(issue -> validationIssueMapper.toDto((ValidationIssue) issue)).collect(Collectors.toList()),
                "results", result.get("results").stream()
                        .map(rule -> validationRequestMapper.toDto((ValidationRuleResult) rule)).collect(Collectors.toList()));
    }

    @GetMapping("/doi")
    public ResponseEntity<String> getDoiMetadata(@RequestParam(required = false) String doi) throws Exception {
        // send stores a failure on the returned exchange instead of throwing, so the exchange is
        // inspected here. A null doi is passed on as a null header.
        Exchange result = producerTemplate.send("direct:doiMetadata", e -> e.getIn().setHeader("doi", doi));
        if (result.getException() != null) {
            // getException(Class) also finds an HttpOperationFailedException nested as a cause. In
            // that case the remote status and body are answered unchanged, for example 404 for an
            // unknown DOI.
            HttpOperationFailedException failed = result.getException(HttpOperationFailedException.class);
            if (failed == null) {
                // Any other failure is rethrown, so Spring answers it as a failed request.
                throw result.getException();
            }
            return ResponseEntity.status(failed.getStatusCode()).body(failed.getResponseBody());
        }
        // On success the route's HTTP_RESPONSE_CODE header sets the status, or 200 when it is
        // absent. The Content-Type and DOI-Source headers and the body, read as a String, are
        // copied over.
        return ResponseEntity.status(result.getMessage().getHeader(Exchange.HTTP_RESPONSE_CODE, 200, Integer.class))
                .header("Content-Type", result.getMessage().getHeader("Content-Type", String.class))
                .header("DOI-Source", result.getMessage().getHeader("DOI-Source", String.class))
                .body(result.getMessage().getBody(String.class));
    }
}
