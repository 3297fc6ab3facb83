/*
 * Runs a Spring Boot web application whose HTTP endpoints act on the Sa-Token login state of the
 * current request through StpUtil. `/login` issues a token for the given id and returns its token
 * info. `/info`, `/check`, `/logout` and `/session` read or end the login carried by the incoming
 * request. Any SaTokenException thrown by these calls is caught by the handler at the end and sent
 * back as its message text.
 */
package top.galnomex.satoken.jwt.example;

import cn.dev33.satoken.exception.SaTokenException;
import cn.dev33.satoken.stp.SaTokenInfo;
import cn.dev33.satoken.stp.StpUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application: a Spring Boot web application that loads the JWT auto-configuration from
 * the jar on its classpath and lets each job be called over HTTP.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/login")
    public SaTokenInfo login(@RequestParam String id) {
        // Issues a token for the id and binds it to the current request, so the next line already
        // describes the new token.
        StpUtil.setLoginId(id);
        return StpUtil.getTokenInfo();
    }

    @GetMapping("/info")
    public SaTokenInfo info() {
        return StpUtil.getTokenInfo();
    }

    @GetMapping("/check")
    public Object check() {
        // Throws NotLoginException when the request carries no valid token; the handler below then
        // answers with the exception's message instead of an id.
        StpUtil.checkLogin();
        return StpUtil.getLoginId();
    }

    @GetMapping("/logout")
    public String logout() {
        StpUtil.logout();
        return "ok";
    }

    @GetMapping("/session")
    public String session() {
        // Under the jwt token style getSession throws SaTokenException, so this endpoint answers
        // with that exception's message.
        return StpUtil.getSession().getId();
    }

    @ExceptionHandler(SaTokenException.class)
    public String onSaTokenException(SaTokenException e) {
        return e.getMessage();
    }
}
