/*
 * Declares conversion in both directions between the ValidationRuleResult entity and
 * ValidationRuleResultDto, using the Spring component model.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationRuleResultDto;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ValidationRequestMapper {

    ValidationRuleResultDto toDto(ValidationRuleResult validationRuleResult);

    ValidationRuleResult toValidationRuleResult(ValidationRuleResultDto validationRuleResultDto);
}
