/*
 * Tests the JWT module inside one Spring context configured for the jwt token style, a Bearer
 * prefix, a 600-second timeout, a fixed key and HS512. Each test binds a mock servlet request
 * through RequestContextHolder, so StpUtil reads tokens from that request and writes cookies to
 * its response. A typical test first calls login() to obtain a token, then binds a fresh request
 * that carries the token in a header, parameter or cookie, and checks how StpUtil authenticates
 * it. The StpLogic is replaced statically, so properties changed by one test apply everywhere
 * until they are restored.
 */
package top.galnomex.satoken.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.exception.SaTokenException;
import cn.dev33.satoken.stp.SaTokenInfo;
import cn.dev33.satoken.stp.StpUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.util.Date;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Loads the jar as an application does: auto-configuration comes only from its spring.factories.
 * The replaced StpLogic is static, so every test shares the one context's properties.
 */
@SpringBootTest(properties = {"spring.sa-token.token-style=jwt", "spring.sa-token.token-prefix=Bearer",
        "spring.sa-token.timeout=600", "spring.sa-token.jwt.sign-key=" + SaTokenJwtTest.KEY,
        "spring.sa-token.jwt.sign-way=HS512"})
class SaTokenJwtTest {
    // Serves both as the configured sign-key and as the key the jjwt parser uses in the tests, so
    // tokens the module issues can be verified independently.
    static final String KEY = "c2VjdXJpdHktdGVzdC1rZXktdGhhdC1pcy1sb25nLWVub3VnaC1mb3ItaHM1MTItc2lnbmluZy0xMjM0NTY3OA==";

    // Gives @SpringBootTest a configuration class to start from, letting auto-configuration come
    // from the jar's spring.factories.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TestApplication {
    }

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SaTokenJwtProperties properties;

    @AfterEach
    void unbind() {
        // login() leaves its request bound, so clearing it here keeps one test's request from
        // leaking into the next.
        RequestContextHolder.resetRequestAttributes();
    }

    /** Binds a new request, shaped by {@code setup}, as the current one and returns its response. */
    private MockHttpServletResponse request(Consumer<MockHttpServletRequest> setup) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        setup.accept(request);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Binding happens after setup so StpUtil sees the finished request; the returned response
        // collects any cookies written by later StpUtil calls.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        return response;
    }

    /** Logs 10001 in within a request of its own, left bound, and returns the cookie it sets. */
    private Cookie login() {
        // An empty request is bound first because setLoginId needs a response to write the cookie
        // to.
        MockHttpServletResponse response = request(r -> { });
        StpUtil.setLoginId(10001);
        return response.getCookie("satoken");
    }

    @Test
    void autoConfigurationFollowsTokenStyle() {
        // The bean exists because the shared context sets token-style=jwt; the runner below checks
        // the uuid case.
        assertThat(context.getBean(SaTokenJwtSupporter.class)).isNotNull();
        assertThat(properties.getSignKey()).isEqualTo(KEY);
        assertThat(properties.getSignWay()).isEqualTo("HS512");

        // only this configuration: sa-token's own would replace the shared static SaManager config
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(AutoSaTokenJwtConfiguration.class))
                .withPropertyValues("spring.sa-token.token-style=uuid")
                .run(uuid -> assertThat(uuid).doesNotHaveBean(SaTokenJwtSupporter.class));
    }

    @Test
    void loginIssuesSignedJwtAsCookie() {
        // Taken before login so the expiry can be bracketed. JWT exp is stored in whole seconds,
        // so 600 s gives up to 1000 ms under 600000, and the upper bound allows for a slow run.
        long before = System.currentTimeMillis();
        Cookie cookie = login();
        assertThat(cookie.getMaxAge()).isEqualTo(600);
        // Parsing with the test's own key throws SignatureException if the module signed with any
        // other key.
        Jws<Claims> jws = Jwts.parser().setSigningKey(KEY).parseClaimsJws(cookie.getValue());
        assertThat(jws.getHeader().getAlgorithm()).isEqualTo("HS512");
        // The id was passed as an int, so the claim reads back as 10001, while getLoginId returns
        // the string "10001".
        assertThat(jws.getBody().get(SaTokenJwtSupporter.LOGIN_ID_KEY)).isEqualTo(10001);
        assertThat(jws.getBody().getExpiration().getTime() - before).isBetween(599_000L, 602_000L);
        // code running later in the same request sees the new token
        assertThat(StpUtil.getLoginId()).isEqualTo("10001");
    }

    @Test
    void authenticatesFromHeaderParameterAndCookie() {
        String token = login().getValue();
        // Only the header carries the prefix; the parameter and cookie below carry the bare token.
        request(r -> r.addHeader("satoken", "Bearer " + token));
        assertThat(StpUtil.getLoginId()).isEqualTo("10001");
        request(r -> r.setParameter("satoken", token));
        assertThat(StpUtil.getLoginId()).isEqualTo("10001");
        request(r -> r.setCookies(new Cookie("satoken", token)));
        assertThat(StpUtil.getLoginId()).isEqualTo("10001");

        request(r -> { });
        // A request with no token at all gives NOT_TOKEN rather than INVALID_TOKEN.
        assertNotLogin(NotLoginException.NOT_TOKEN);
        // prefix without its single space is not stripped
        request(r -> r.addHeader("satoken", "Bearer" + token));
        assertNotLogin(NotLoginException.INVALID_TOKEN);
        // Replacing the last four characters alters the signature part, so verification fails with
        // INVALID_TOKEN.
        request(r -> r.addHeader("satoken", "Bearer " + token.substring(0, token.length() - 4) + "AAAA"));
        assertNotLogin(NotLoginException.INVALID_TOKEN);
        request(r -> r.addHeader("satoken", "Bearer not-a-jwt"));
        assertNotLogin(NotLoginException.INVALID_TOKEN);
        // Signed with the right key but expired one second ago, so it is reported as TOKEN_TIMEOUT
        // rather than INVALID_TOKEN.
        String expired = Jwts.builder().claim(SaTokenJwtSupporter.LOGIN_ID_KEY, 10001)
                .setExpiration(new Date(System.currentTimeMillis() - 1000))
                .signWith(SignatureAlgorithm.HS512, KEY).compact();
        request(r -> r.addHeader("satoken", "Bearer " + expired));
        assertNotLogin(NotLoginException.TOKEN_TIMEOUT);
        // isLogin reports the expired token as false instead of throwing.
        assertThat(StpUtil.isLogin()).isFalse();
    }

    private void assertNotLogin(String type) {
        assertThatThrownBy(StpUtil::checkLogin).isInstanceOfSatisfying(NotLoginException.class,
                e -> assertThat(e.getType()).isEqualTo(type));
    }

    @Test
    void tokenInfoDescribesCurrentToken() {
        String token = login().getValue();
        request(r -> r.addHeader("satoken", "Bearer " + token));

        SaTokenInfo info = StpUtil.getTokenInfo();
        // The token value keeps the prefix exactly as the request sent it.
        assertThat(info.tokenValue).isEqualTo("Bearer " + token);
        assertThat(SaTokenJwtSupporter.getTokenValue()).isEqualTo("Bearer " + token);
        assertThat(info.loginId).isEqualTo("10001");
        assertThat(info.isLogin).isTrue();
        // Remaining seconds of the 600 s timeout; the lower bound leaves room for elapsed time and
        // truncation to whole seconds.
        assertThat(info.tokenTimeout).isBetween(597L, 600L);
        assertThat(info.loginDevice).isEqualTo("default-device");

        request(r -> { });
        // Without a token the timeout is reported as -2.
        assertThat(StpUtil.getTokenInfo().tokenTimeout).isEqualTo(-2L);
    }

    @Test
    void logoutDeletesCookie() {
        String token = login().getValue();
        MockHttpServletResponse response = request(r -> r.setCookies(new Cookie("satoken", token)));
        StpUtil.logout();
        // Logout deletes the cookie by writing it again with max age zero on the same response.
        assertThat(response.getCookie("satoken").getMaxAge()).isZero();

        response = request(r -> { });
        StpUtil.logout();
        // With no token in the request, logout writes no cookie.
        assertThat(response.getCookies()).isEmpty();
    }

    @Test
    void sessionsAreRefused() {
        String token = login().getValue();
        request(r -> r.addHeader("satoken", "Bearer " + token));
        // Requires exactly SaTokenException, not a subclass such as NotLoginException.
        assertThatThrownBy(StpUtil::getSession).isExactlyInstanceOf(SaTokenException.class)
                .hasMessage("jwt模式下不支持Session！");
    }

    @Test
    void emptyKeyFallsBackToGeneratedKeyAndUnknownWayFails() {
        // The properties are shared through the static StpLogic, so the finally block restores
        // them for the other tests.
        try {
            properties.setSignKey("");
            properties.setSignWay("");
            // With an empty key and way, the token is signed with a generated key that KEY cannot
            // verify, and with HS256 as the algorithm.
            String token = login().getValue();
            assertThatThrownBy(() -> Jwts.parser().setSigningKey(KEY).parseClaimsJws(token))
                    .isInstanceOf(SignatureException.class);
            request(r -> r.addHeader("satoken", "Bearer " + token));
            // The module still accepts its own token because it verifies with the same generated
            // key.
            assertThat(StpUtil.getLoginId()).isEqualTo("10001");
            assertThat(SaTokenJwtSupporter.getSignWay()).isEqualTo(SignatureAlgorithm.HS256);

            properties.setSignWay("HS999");
            request(r -> { });
            // An unrecognised way makes signing fail at the next login with SignatureException.
            assertThatThrownBy(() -> StpUtil.setLoginId(10001)).isInstanceOf(SignatureException.class);
        } finally {
            properties.setSignKey(KEY);
            properties.setSignWay("HS512");
        }
    }
}
