/*
 * Carries a job's settings, progress and scores in and out of the HTTP API, both as the body of a
 * new job and as every job answer. createValidationJob overwrites startDate and progress before
 * saving, and the database assigns the id. Unlike the entity, ruleIds is a list.
 */
package eu.bratavex.validator.api.response;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A job as answered, and the request body of a new job.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValidationJobDto {

    private int id;

    private String baseUrl;

    private String set;

    private int numberOfRecords;

    private String guidelines;

    private Date startDate;

    private Date endDate;

    private int recordsTested;

    private Boolean hasFair;

    private Boolean isBasicComplete;

    private Boolean isFairComplete;

    private String progress;

    private String status;

    private double score;

    private double fairScore;

    private String exceptionClass;

    private String exceptionMessage;

    private List<String> ruleIds;
}
