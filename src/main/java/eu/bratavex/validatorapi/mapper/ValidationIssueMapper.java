/*
 * Declares conversion in both directions between the ValidationIssue entity and
 * ValidationIssueDto, using the Spring component model.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationIssueDto;
import eu.bratavex.validatorapi.entities.ValidationIssue;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ValidationIssueMapper {

    ValidationIssueDto toDto(ValidationIssue validationIssue);

    ValidationIssue toValidationIssue(ValidationIssueDto validationIssueDto);
}
