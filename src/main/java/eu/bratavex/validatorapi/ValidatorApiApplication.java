/*
 * Starts the Spring Boot context that holds the validator's controller, processors, mappers and
 * repositories.
 */
package eu.bratavex.validatorapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ValidatorApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(ValidatorApiApplication.class, args);
    }
}
