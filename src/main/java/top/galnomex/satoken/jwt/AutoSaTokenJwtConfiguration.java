/*
 * Registers a SaTokenJwtSupporter bean and binds SaTokenJwtProperties, only when
 * spring.sa-token.token-style is jwt. Creating the bean loads its class, and the class's static
 * block installs the JWT-based StpLogic.
 */
package top.galnomex.satoken.jwt;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({SaTokenJwtProperties.class})
@ConditionalOnProperty(name = "spring.sa-token.token-style", havingValue = "jwt")
public class AutoSaTokenJwtConfiguration {

    @Bean(name = "saTokenJwtSupporter")
    public SaTokenJwtSupporter saTokenJwtSupporter() {
        return new SaTokenJwtSupporter();
    }
}
