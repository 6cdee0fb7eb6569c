/*
 * Declares conversion in both directions between the ValidationJob entity and ValidationJobDto,
 * using the Spring component model.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationJobDto;
import eu.bratavex.validatorapi.entities.ValidationJob;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ValidationJobMapper {

    ValidationJobDto toDto(ValidationJob validationJob);

    ValidationJob toValidationJob(ValidationJobDto validationJobDto);
}
