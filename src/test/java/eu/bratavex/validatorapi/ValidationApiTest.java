/*
 * End-to-end tests that drive the running application over HTTP on a random port and also query
 * two repositories directly. Each job is created with POST and then polled by runJob until it
 * leaves IN_PROGRESS, since creation answers before validation runs. summary reduces a job's
 * stored summary to rule name and counts. The expected numbers depend on the records the local OAI
 * server returns; the second record, for example, fails the Title and Date rules.
 */
package eu.bratavex.validatorapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.bratavex.validatorapi.repositories.ValidationIssueRepository;
import eu.bratavex.validatorapi.repositories.ValidationResultRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Each job through HTTP, against PostgreSQL and the stand-in of stubs/start.sh.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "crossref.url=http://127.0.0.1:8089/crossref", "datacite.url=http://127.0.0.1:8089/datacite"})
class ValidationApiTest {

    // Base URL of the local OAI server, which also answers the DOI lookups through the properties
    // above.
    static final String OAI = "http://127.0.0.1:8089/oai";

    // The GetRecord URL that XmlProcessor builds for the second record.
    static final String RECORD_2 = OAI + "?verb=GetRecord&metadataPrefix=oai_dc&identifier=oai:stub:2";

    // Static so that it exists before the Spring context starts, when resultsDir registers it; one
    // directory serves every test in the class.
    @TempDir
    static Path resultsDir;

    @DynamicPropertySource
    static void resultsDir(DynamicPropertyRegistry registry) {
        // Overrides validation.results-dir, so FileAndDbLimitProcessor writes its job files into
        // the temporary directory.
        registry.add("validation.results-dir", () -> resultsDir.toString());
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ValidationResultRepository validationResultRepository;

    @Autowired
    ValidationIssueRepository validationIssueRepository;

    @SuppressWarnings("unchecked")
    Map<String, Object> runJob(String query, Map<String, Object> request) throws InterruptedException {
        // Ids arrive from the JSON answer as Integer.
        int id = (int) rest.postForObject("/validation-jobs" + query, request, Map.class).get("id");
        // Polls up to 200 times at 100 ms, about 20 seconds. COMPLETED and STOPPED both end the
        // loop, so callers check which one they got.
        for (int i = 0; i < 200; i++) {
            Map<String, Object> job = rest.getForObject("/validation-jobs/" + id, Map.class);
            if (!"IN_PROGRESS".equals(job.get("progress"))) {
                return job;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + id + " did not end");
    }

    /**
     * Rule name to "passed/failed", from the job's summary.
     */
    Map<String, String> summary(Object id) {
        // A TreeMap, so comparing with Map.of ignores the order the rules arrive in; a rule with 1
        // pass and 1 failure maps to "1/1".
        Map<String, String> counts = new TreeMap<>();
        for (Object o : rest.getForObject("/validation-jobs/" + id + "/summary", List.class)) {
            Map<?, ?> rule = (Map<?, ?>) o;
            counts.put((String) rule.get("ruleName"), rule.get("passed_records") + "/" + rule.get("failed_records"));
        }
        return counts;
    }

    @Test
    void validatesTheFirstPage() throws Exception {
        // Asks for two records with the fair rules on.
        Map<String, Object> job = runJob("", Map.of("baseUrl", OAI, "guidelines", "dc", "numberOfRecords", 2, "hasFair", true));

        assertEquals("COMPLETED", job.get("progress"));
        // The status comes from ValidationResultRepository.getStatus over the dc results, and one
        // failed rule makes it FAILURE here.
        assertEquals("FAILURE", job.get("status"));
        // 2 is the largest passed-plus-failed count among the summaries.
        assertEquals(2, job.get("recordsTested"));
        // Title 4 * 1/2, Creator 2 * 2/2, Date 1 * 1/2 over weight 7; fair: 2 * 1/2, 1 * 1/2 over 3.
        assertEquals(4.5 / 7 * 100, (double) job.get("score"), 1e-9);
        assertEquals(50.0, (double) job.get("fairScore"), 1e-9);
        assertEquals(true, job.get("isBasicComplete"));
        assertEquals(true, job.get("isFairComplete"));
        // Five rules: the three of dc and the two of fair, all stored under the same job.
        assertEquals(Map.of("Creator", "2/0", "Date", "1/1", "Licence", "1/1", "Persistent identifier", "1/1", "Title", "1/1"),
                summary(job.get("id")));

        List<?> errors = rest.getForObject("/validation-jobs/" + job.get("id") + "/errors?ruleName=Title", List.class);
        // The Title errors group into one descriptor that holds only the second record.
        assertEquals(List.of(Map.of("description", "A title (dc:title) is mandatory",
                "suggestion", "Add a dc:title element with the name of the resource", "records", List.of(RECORD_2))), errors);
        List<?> warnings = rest.getForObject("/validation-jobs/" + job.get("id") + "/warnings?ruleName=Date", List.class);
        assertEquals(List.of(Map.of("description", "A date (dc:date) may be given",
                "suggestion", "Add a dc:date element in the form YYYY-MM-DD", "records", List.of(RECORD_2))), warnings);

        // The same rows straight from the repositories: 2 records times 5 rules.
        int id = (int) job.get("id");
        assertEquals(10, validationResultRepository.findByValidationJobId(id).size());
        // getErrors rows hold the issue text, record URL and suggestion in that order, the order
        // toDescriptors reads.
        assertArrayEquals(new Object[] {"A title (dc:title) is mandatory", RECORD_2, "Add a dc:title element with the name of the resource"},
                validationIssueRepository.getErrors(id, "Title").get(0));
        assertEquals(RECORD_2, validationIssueRepository.getWarnings(id, "Date").get(0)[1]);
    }

    @Test
    void validatesAllPages() throws Exception {
        // allPages selects the file queue, and numberOfRecords 4 limits only what is stored in the
        // database.
        Map<String, Object> job = runJob("?allPages=true", Map.of("baseUrl", OAI, "guidelines", "dc", "numberOfRecords", 4));

        assertEquals("COMPLETED", job.get("progress"));
        assertEquals(4, job.get("recordsTested"));
        // The stand-in holds 7 records in pages of 3, 3 and 1.
        List<String> lines = Files.readAllLines(resultsDir.resolve(job.get("id") + ".json"));
        // Every record across the pages gets one line, in order, with record 7 last.
        assertEquals(7, lines.size());
        assertTrue(lines.get(6).contains("identifier=oai:stub:7"));
        // Each rule's counts add up to 4, the records stored in the database.
        assertEquals(Map.of("Creator", "3/1", "Date", "2/2", "Title", "3/1"), summary(job.get("id")));
    }

    @Test
    void recordsFailuresOnTheJob() throws Exception {
        // A set without records ends in ERROR and STOPPED, the fields that ExceptionProcessor
        // sets.
        Map<String, Object> emptySet = runJob("", Map.of("baseUrl", OAI, "set", "none", "guidelines", "dc", "numberOfRecords", 2));
        assertEquals("ERROR", emptySet.get("status"));
        assertEquals("STOPPED", emptySet.get("progress"));
        assertTrue(((String) emptySet.get("exceptionMessage")).startsWith("No <record> elements found"));

        Map<String, Object> unknown = runJob("", Map.of("baseUrl", OAI, "guidelines", "xyz", "numberOfRecords", 2));
        assertEquals("ERROR", unknown.get("status"));
        assertEquals("STOPPED", unknown.get("progress"));
        // XmlProcessor's message is stored unchanged as exceptionMessage.
        assertEquals("Unknown guidelines: xyz", unknown.get("exceptionMessage"));
    }

    @Test
    void validatesOneResponse() {
        // The template expands and encodes {e}, so the whole GetRecord URL travels as one
        // parameter. hasFair defaults to false, so only the three dc rules run.
        Map<?, ?> answer = rest.getForObject("/oai?endpoint={e}&guidelines=dc", Map.class, RECORD_2);
        List<?> issues = (List<?>) answer.get("issues");
        assertEquals(2, issues.size());
        // The error comes before the warning in rule order, and results.get(1) is the dc rule that
        // the second record passes.
        assertEquals("ERROR", ((Map<?, ?>) issues.get(0)).get("issueType"));
        assertEquals("WARNING", ((Map<?, ?>) issues.get(1)).get("issueType"));
        List<?> results = (List<?>) answer.get("results");
        assertEquals(3, results.size());
        assertEquals("SUCCESS", ((Map<?, ?>) results.get(1)).get("status"));

        // A reply that is not a Map comes back as plain text.
        assertEquals("Error: Unsupported OAI-PMH endpoint: file:///tmp/x",
                rest.getForObject("/oai?endpoint={e}&guidelines=dc", String.class, "file:///tmp/x"));
    }

    @Test
    void looksUpDoiMetadata() {
        ResponseEntity<String> crossref = rest.getForEntity("/doi?doi=10.5555/stub.1", String.class);
        assertEquals(200, crossref.getStatusCodeValue());
        // DOI-Source tells which lookup answered: the first DOI is expected from one source, and
        // the second DOI from the other.
        assertEquals("Crossref", crossref.getHeaders().getFirst("DOI-Source"));
        assertTrue(crossref.getBody().contains("\"title\": [\"Soil carbon in alpine meadows\"]"));

        ResponseEntity<String> datacite = rest.getForEntity("/doi?doi=10.5555/stub.6", String.class);
        assertEquals(200, datacite.getStatusCodeValue());
        assertEquals("DataCite", datacite.getHeaders().getFirst("DOI-Source"));
        assertTrue(datacite.getBody().contains("\"title\": \"Bird counts\""));

        // An unknown DOI gets the remote 404, which getDoiMetadata passes through.
        assertEquals(404, rest.getForEntity("/doi?doi=10.5555/none", String.class).getStatusCodeValue());

        ResponseEntity<String> missing = rest.getForEntity("/doi", String.class);
        // Without a doi the answer is 400 with a JSON error body.
        assertEquals(400, missing.getStatusCodeValue());
        assertEquals("{\"error\":\"DOI is required\"}", missing.getBody());
    }

    @Test
    void listsLatestJobsAndDeletesResults() throws Exception {
        // One record with the fair rules on gives five summary rules per job.
        Map<String, Object> request = Map.of("baseUrl", OAI, "guidelines", "dc", "numberOfRecords", 1, "hasFair", true);
        int first = (int) runJob("", request).get("id");
        int second = (int) runJob("", request).get("id");

        List<?> latest = rest.getForObject("/validation-jobs?limit=2", List.class);
        // The newest job comes first.
        assertEquals(List.of(second, first), latest.stream().map(j -> ((Map<?, ?>) j).get("id")).toList());

        rest.exchange("/validation-jobs/" + first + "/results?guidelines=fair", HttpMethod.DELETE, null, Void.class);
        // Deleting by guidelines removes only the fair rows, and dc keeps its three rules.
        assertTrue(validationResultRepository.getSummaryResult(first, "fair").isEmpty());
        assertEquals(3, validationResultRepository.getSummaryResult(first, "dc").size());

        rest.exchange("/validation-jobs/" + first + "/results", HttpMethod.DELETE, null, Void.class);
        // Deleting without guidelines empties the first job, while the second job keeps its five
        // rules.
        assertTrue(validationResultRepository.getSummaryResult(first).isEmpty());
        assertEquals(5, validationResultRepository.getSummaryResult(second).size());
    }
}
