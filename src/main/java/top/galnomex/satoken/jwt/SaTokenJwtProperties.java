/*
 * Binds the spring.sa-token.jwt settings: the signing key and the algorithm name, both optional.
 */
package top.galnomex.satoken.jwt;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(value = "spring.sa-token.jwt")
public class SaTokenJwtProperties {
    private String signKey;
    private String signWay;
}
