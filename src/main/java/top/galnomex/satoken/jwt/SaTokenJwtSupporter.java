/*
 * Makes Sa-Token stateless by replacing the global StpUtil.stpLogic, when this class loads, with a
 * subclass that signs the login id into a JWT instead of keeping server-side sessions. At login a
 * token is created through createToken and kept in request storage. Later calls find the token in
 * storage, request parameters, headers or the cookie, and decode the login id and remaining
 * lifetime through getClaims. The static helpers read the signing settings from a static copy of
 * SaTokenJwtProperties that init fills, so creating and parsing tokens needs the bean to be
 * initialized first. Session lookup is refused, and the device is always the default one.
 */
package top.galnomex.satoken.jwt;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.config.SaTokenConfig;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.context.model.SaStorage;
import cn.dev33.satoken.dao.SaTokenDao;
import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.exception.SaTokenException;
import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.stp.SaLoginModel;
import cn.dev33.satoken.stp.SaTokenInfo;
import cn.dev33.satoken.stp.StpLogic;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.dev33.satoken.util.SaTokenConsts;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class SaTokenJwtSupporter {
    private static final Logger log = LoggerFactory.getLogger(SaTokenJwtSupporter.class);

    public static final String LOGIN_ID_KEY = "loginId";
    public static final String DEFAULT_KEY = "TheKeyCannotBeEmpty";

    /**
     * Computed once per class load, so tokens signed with it stop verifying after a restart. It is
     * used only when no sign key is configured.
     */
    private static final String GENERATED_KEY = newRandomKey();

    @Autowired
    private SaTokenJwtProperties saTokenJwtProperties;

    /**
     * The static copy read by the static helpers; it holds a value only after init has run.
     */
    @Autowired
    private static SaTokenJwtProperties staticSaTokenJwtProperties;

    static {
        //替换默认的StpLogic
        StpUtil.stpLogic = new StpLogic(StpUtil.KEY) {
            /**
             * 根据指定参数,创建指定 loginId 将要绑定的 Token 值
             * @param loginId 账号id,建议的类型：（long | int | String）
             * @return 返回生成的token
             */
            @Override
            public String createTokenValue(Object loginId) {
                // Every login id gets a freshly signed JWT; no existing token is looked up or
                // reused.
                return SaTokenJwtSupporter.createToken(loginId);
            }

            /**
             * 会话登录
             * @param loginId 账号id,建议的类型：（long | int | String）
             * @param loginModel 此次登录的参数Model
             */
            @Override
            public void setLoginId(Object loginId, SaLoginModel loginModel) {

                // -------- 下面开始真正的登录操作  
                SaStorage storage = SaManager.getSaTokenContext().getStorage();
                SaTokenConfig config = this.getConfig();
                String tokenValue = createTokenValue(loginId);
                // Nothing is written to a DAO. The token goes only into per-request storage, so
                // getTokenValue can find it before the client sends it back.
                storage.set(splicingKeyJustCreatedSave(), tokenValue);
                if (config.getIsReadCookie()) {
                    // The cookie's max age is the configured timeout cast to int, in line with the
                    // exp claim that getExpiration sets when the timeout is not NEVER_EXPIRE.
                    SaManager.getSaTokenContext().getResponse().addCookie(getTokenName(), tokenValue, "/", config.getCookieDomain(), (int) config.getTimeout());
                }
            }

            /**
             * 获取当前请求的Token值, 依次从刚创建的存储值、请求参数、请求头、Cookie中读取
             * @return 返回Token
             */
            @Override
            public String getTokenValue() {
                SaStorage storage = SaHolder.getStorage();
                SaRequest request = SaHolder.getRequest();
                SaTokenConfig config = this.getConfig();
                String keyTokenName = this.getTokenName();
                String tokenValue = null;
                // Storage is checked first, so a token created earlier in this same request wins
                // over anything the client sent.
                if (storage.get(splicingKeyJustCreatedSave()) != null) {
                    tokenValue = String.valueOf(storage.get(splicingKeyJustCreatedSave()));
                }

                // Each later source is read only while nothing has been found yet, which gives the
                // order parameter, then header, then cookie.
                if (tokenValue == null && config.getIsReadBody()) {
                    tokenValue = request.getParameter(keyTokenName);
                }

                if (tokenValue == null && config.getIsReadHead()) {
                    tokenValue = request.getHeader(keyTokenName);
                }

                if (tokenValue == null && config.getIsReadCookie()) {
                    tokenValue = request.getCookieValue(keyTokenName);
                }

                String tokenPrefix = this.getConfig().getTokenPrefix();
                // Strips the configured prefix and connector. For example, with prefix Bearer and
                // a one-space connector, "Bearer abc" becomes "abc"; a value without that exact
                // start is returned unchanged.
                if (!SaFoxUtil.isEmpty(tokenPrefix) && !SaFoxUtil.isEmpty(tokenValue) && tokenValue.startsWith(tokenPrefix + SaTokenConsts.TOKEN_CONNECTOR_CHAT)) {
                    tokenValue = tokenValue.substring(tokenPrefix.length() + SaTokenConsts.TOKEN_CONNECTOR_CHAT.length());
                }

                return tokenValue;
            }

            /**
             * <p>tokenValue: 并且返回loginId</p>
             * 只是根据token对象实时的解析出匹配的loginId，第一时间无需再走get方式获取
             */
            @Override
            public String getLoginIdNotHandle(String tokenValue) {
                try {
                    // Any failure here, including the NotLoginException thrown for malformed
                    // tokens, is logged and turned into null.
                    return SaTokenJwtSupporter.getLoginId(tokenValue);
                } catch (Exception e) {
                    log.error("获取LoginId失败！{}", e.getMessage());
                }
                return null;
            }

            /**
             * 当前会话注销登录
             */
            @Override
            public void logout() {
                // With no token there is nothing to clear. Only the cookie is removed, because the
                // JWT is not recorded anywhere; a copy held elsewhere still parses until its exp.
                String tokenValue = this.getTokenValue();
                if (tokenValue == null) {
                    return;
                }
                if (this.getConfig().getIsReadCookie()) {
                    SaManager.getSaTokenContext().getResponse().deleteCookie(this.getTokenName());
                }
            }

            /**
             * 返回jwt异常，不支持session
             * @param sessionId SessionId
             * @param isCreate 是否新建
             * @return 当前会话的 [Session] 对象
             */
            @Override
            public SaSession getSessionBySessionId(String sessionId, boolean isCreate) {
                //jwt模式下不支持session
                throw new SaTokenException("jwt模式下不支持Session！");
            }

            /**
             *  <p>创建jwt时会重新设置过期时间，此处获取对应的expiration</p>
             *  该会话Token 的剩余有效时间（单位: 秒）
             * @return 返回剩余秒数
             */
            @Override
            public long getTokenTimeout() {
                String tokenValue = getTokenValue();
                if (tokenValue == null) return SaTokenDao.NOT_VALUE_EXPIRE;
                Claims claims = null;
                try {
                    // Parse failures, an expired exp among them, fall back to NOT_VALUE_EXPIRE
                    // instead of propagating.
                    claims = SaTokenJwtSupporter.getClaims(tokenValue);
                } catch (Exception e) {
                    //如果解析出现异常，则认为token值无效
                    return SaTokenDao.NOT_VALUE_EXPIRE;
                }
                if (claims == null) return SaTokenDao.NOT_VALUE_EXPIRE;
                Date expiration = claims.getExpiration();
                if (expiration == null) return SaTokenDao.NOT_VALUE_EXPIRE;
                // Integer division truncates to whole seconds; for example, an exp 90,500 ms away
                // yields 90.
                return (expiration.getTime() - System.currentTimeMillis()) / 1000;
            }

            /**
             * 获取当前会话的登录设备
             * @return jwt模式下不支持设备，此处返回默认值
             */
            @Override
            public String getLoginDevice() {
                // Tokens carry no device, so the default device is always reported.
                return SaTokenConsts.DEFAULT_LOGIN_DEVICE;
            }

            /**
             * 获取当前会话的  [Token信息] 参数
             * @return 返回tokenInfo信息
             */
            @Override
            public SaTokenInfo getTokenInfo() {

                SaTokenInfo info = new SaTokenInfo();
                info.tokenName = getTokenName();
                // Adds the prefix back so the value returned is what a client must send;
                // getTokenValue strips it again on the next request.
                info.tokenValue = SaTokenJwtSupporter.getTokenPrefix() + getTokenValue();
                info.isLogin = isLogin();
                info.loginId = getLoginIdDefaultNull();
                info.loginKey = getLoginKey();
                info.tokenTimeout = getTokenTimeout();
                info.loginDevice = getLoginDevice();

                log.debug("SaTokenInfo：{}", info);
                return info;
            }

        };
    }

    @PostConstruct
    public void init() {
        // Publishes the injected properties to the static field, which getSignWay, getSignKey and
        // createToken all dereference.
        staticSaTokenJwtProperties = saTokenJwtProperties;
    }

    public SaTokenJwtSupporter() {
        log.info("初始化SaToken的JWT支持...");
    }

    /**
     * 获取对应的加密算法，如果缺省则使用SignatureAlgorithm.HS256
     *
     * @return 返回签名算法
     */
    public static SignatureAlgorithm getSignWay() {
        String signWay = staticSaTokenJwtProperties.getSignWay();
        // An empty signWay means HS256; any other value is passed by name to
        // SignatureAlgorithm.forName.
        if (StringUtils.isEmpty(signWay)) return SignatureAlgorithm.HS256;
        return SignatureAlgorithm.forName(signWay);
    }

    /**
     * 获取过期时间,使用sa-token配置的过期时间
     *
     * @return 返回过期时间
     */
    public static Date getExpiration() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // 增加过期时间
        int timeout = (int) SaManager.getConfig().getTimeout();
        // A never-expire timeout cannot become an exp claim, so it is replaced by 30 days:
        // 60*60*24*30 = 2,592,000 seconds.
        if (timeout == SaTokenDao.NEVER_EXPIRE) {
            //默认30天过期
            timeout = 60 * 60 * 24 * 30;
            log.warn("JWT过期时间不支持负数,使用默认过期时间：30天");
        }
        // Adds the seconds to the current time; for example, a timeout of 3600 sets exp one hour
        // from now.
        calendar.add(Calendar.SECOND, timeout);
        return calendar.getTime();
    }

    public static String getSignKey() {
        String signKey = staticSaTokenJwtProperties.getSignKey();
        if (StringUtils.isEmpty(signKey)) {
            // Falls back to the per-startup random key, so every token issued and checked within
            // one run uses the same secret.
            signKey = GENERATED_KEY;
        }
        return signKey;
    }

    private static String newRandomKey() {
        // 64 random bytes Base64-encode to an 88-character string.
        byte[] bytes = new byte[64];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String createToken(Object loginId) {

        // This only warns; signing goes on with the generated key obtained through getSignKey.
        if (StringUtils.isEmpty(staticSaTokenJwtProperties.getSignKey())) {
            log.warn("未设置JWT签名密钥,使用启动时随机生成的密钥");
        }

        // The loginId claim stores the id object as given, and issued-at plus exp bound the
        // token's lifetime; getClaims later verifies it with the same key.
        return Jwts.builder().setHeaderParam("type", "JWT")
                .claim(LOGIN_ID_KEY, loginId)
                .setIssuedAt(new Date())
                .setExpiration(getExpiration())
                .signWith(getSignWay(), getSignKey())
                .compact();
    }

    public static Claims getClaims(String tokenValue) {
        // Verifies the signature with getSignKey and checks exp. A tampered, wrongly signed or
        // expired token makes parseClaimsJws throw rather than return.
        return Jwts.parser()
                .setSigningKey(getSignKey())
                .parseClaimsJws(tokenValue)
                .getBody();
    }

    public static String getTokenPrefix() {
        // Returns the prefix joined with the connector, or an empty string when no prefix is set,
        // so the result can always be concatenated.
        return StringUtils.isEmpty(SaManager.getConfig().getTokenPrefix()) ? "" : SaManager.getConfig().getTokenPrefix().concat(SaTokenConsts.TOKEN_CONNECTOR_CHAT);
    }

    /**
     * 获取当前请求的Token值<br/>
     * 【注意】此封装主要是使用StpUtil.getTokenValue获取后并进行了前缀拼接。<br/>
     *
     * @return 带前缀的Token值
     * @see StpUtil#getTokenValue() 获取token值
     */
    public static String getTokenValue() {
        // StpUtil.getTokenValue delegates to the replaced logic, which has already removed the
        // prefix, so this puts it back.
        return getTokenPrefix() + StpUtil.getTokenValue();
    }

    /**
     * 解析jwt,重新进行了模拟值获取
     *
     * @param tokenValue jwtToken
     * @return 获取对应的loginId
     */
    public static String getLoginId(String tokenValue) {
        try {
            Claims claims = getClaims(tokenValue);
            Object loginId = claims.get(LOGIN_ID_KEY);
            // A token without the loginId claim yields null; any other value is returned in its
            // string form.
            if (loginId == null) return null;
            return String.valueOf(loginId);
        } catch (ExpiredJwtException e) {
            // An expired token returns the constant NotLoginException.TOKEN_TIMEOUT as the id
            // string instead of throwing.
            return NotLoginException.TOKEN_TIMEOUT;
        } catch (MalformedJwtException e) {
            //无效的jwt参数
            throw NotLoginException.newInstance(StpUtil.stpLogic.loginKey, NotLoginException.INVALID_TOKEN);
        } catch (Exception e) {
            // Remaining parse errors, such as a bad signature, are wrapped in a SaTokenException.
            throw new SaTokenException(e);
        }
    }

}
