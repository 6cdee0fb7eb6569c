/*
 * Converts validation jobs between the ValidationJob entity and ValidationJobDto. toDto reads the
 * entity's id through its getter and the remaining properties straight from its fields, feeding a
 * DTO builder. toValidationJob does the reverse, using DTO getters and direct field assignment.
 * The only reshaping is ruleIds, held as a String array on the entity and a List on the DTO, which
 * the two protected helpers convert. Null input returns null in each direction.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationJobDto;
import eu.bratavex.validatorapi.entities.ValidationJob;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ValidationJobMapperImpl implements ValidationJobMapper {

    @Override
    public ValidationJobDto toDto(ValidationJob validationJob) {
        if ( validationJob == null ) {
            return null;
        }

        ValidationJobDto.ValidationJobDtoBuilder validationJobDto = ValidationJobDto.builder();

        validationJobDto.id( validationJob.getId() );
        // Every property except id is read as a field rather than through a getter. These entity
        // fields must therefore stay accessible from this package, or this class stops compiling.
        validationJobDto.baseUrl( validationJob.baseUrl );
        validationJobDto.set( validationJob.set );
        validationJobDto.numberOfRecords( validationJob.numberOfRecords );
        validationJobDto.guidelines( validationJob.guidelines );
        validationJobDto.startDate( validationJob.startDate );
        validationJobDto.endDate( validationJob.endDate );
        validationJobDto.recordsTested( validationJob.recordsTested );
        validationJobDto.hasFair( validationJob.hasFair );
        validationJobDto.isBasicComplete( validationJob.isBasicComplete );
        validationJobDto.isFairComplete( validationJob.isFairComplete );
        validationJobDto.progress( validationJob.progress );
        validationJobDto.status( validationJob.status );
        validationJobDto.score( validationJob.score );
        validationJobDto.fairScore( validationJob.fairScore );
        validationJobDto.exceptionClass( validationJob.exceptionClass );
        validationJobDto.exceptionMessage( validationJob.exceptionMessage );
        // The helper builds a new list, so the DTO does not share the entity's array. A null array
        // stays null rather than becoming an empty list.
        validationJobDto.ruleIds( stringArrayToStringList( validationJob.ruleIds ) );

        return validationJobDto.build();
    }

    @Override
    public ValidationJob toValidationJob(ValidationJobDto validationJobDto) {
        if ( validationJobDto == null ) {
            return null;
        }

        ValidationJob validationJob = new ValidationJob();

        // Id goes through the setter while the other properties are assigned to fields directly,
        // mirroring how toDto reads them.
        validationJob.setId( validationJobDto.getId() );
        validationJob.baseUrl = validationJobDto.getBaseUrl();
        validationJob.set = validationJobDto.getSet();
        validationJob.numberOfRecords = validationJobDto.getNumberOfRecords();
        validationJob.guidelines = validationJobDto.getGuidelines();
        validationJob.startDate = validationJobDto.getStartDate();
        validationJob.endDate = validationJobDto.getEndDate();
        validationJob.recordsTested = validationJobDto.getRecordsTested();
        validationJob.hasFair = validationJobDto.getHasFair();
        validationJob.isBasicComplete = validationJobDto.getIsBasicComplete();
        validationJob.isFairComplete = validationJobDto.getIsFairComplete();
        validationJob.progress = validationJobDto.getProgress();
        validationJob.status = validationJobDto.getStatus();
        validationJob.score = validationJobDto.getScore();
        validationJob.fairScore = validationJobDto.getFairScore();
        validationJob.exceptionClass = validationJobDto.getExceptionClass();
        validationJob.exceptionMessage = validationJobDto.getExceptionMessage();
        // A fresh array is built from the DTO's list, so later changes to that list do not reach
        // the entity. An empty list gives a zero-length array, not null.
        validationJob.ruleIds = stringListToStringArray( validationJobDto.getRuleIds() );

        return validationJob;
    }

    /**
     * Copies the array elements in order into a list pre-sized to the array length. Null elements
     * are kept, so {"a", null} becomes [a, null].
     */
    protected List<String> stringArrayToStringList(String[] stringArray) {
        if ( stringArray == null ) {
            return null;
        }

        List<String> list = new ArrayList<String>( stringArray.length );
        for ( String string : stringArray ) {
            list.add( string );
        }

        return list;
    }

    /**
     * Fills an array of exactly list.size() slots while iterating the list, with i as the next
     * write index. For example, [x, y] writes x at 0 and y at 1, giving {x, y}.
     */
    protected String[] stringListToStringArray(List<String> list) {
        if ( list == null ) {
            return null;
        }

        String[] stringTmp = new String[list.size()];
        int i = 0;
        for ( String string : list ) {
            stringTmp[i] = string;
            i++;
        }

        return stringTmp;
    }
}
