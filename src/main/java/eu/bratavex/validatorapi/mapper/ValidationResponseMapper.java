/*
 * Mapper interface using the Spring component model that declares no conversion methods.
 */
package eu.bratavex.validatorapi.mapper;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ValidationResponseMapper {
}
