/*
 * JPA entity of validation_jobs. One object is shared between the controller, which saves it and
 * puts it in the ValidationJob header, and the processors, which read and change its public fields
 * directly and save it again.
 */
package eu.bratavex.validatorapi.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "validation_jobs")
@Data
public class ValidationJob {

    /**
     * Stays 0 until the job is saved; the unsaved job in validateResponse keeps 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int id;

    public String baseUrl;

    public String set;

    public int numberOfRecords;

    public String guidelines;

    public Date startDate;

    public Date endDate;

    public int recordsTested;

    /**
     * These flags may be null. The processors test hasFair with Boolean.TRUE.equals, so null
     * counts as false.
     */
    public Boolean hasFair;

    public Boolean isBasicComplete;

    public Boolean isFairComplete;

    public String progress;

    public String status;

    public double score;

    public double fairScore;

    public String exceptionClass;

    @Column(columnDefinition = "TEXT")
    public String exceptionMessage;

    public String[] ruleIds;
}
