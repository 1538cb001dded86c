// Stand-in servers for the example and the tests (not a real server): the account (OAuth) server part of
// StandInServer, a plain sign-in stand-in. It serves the SDK's AuthApi and the page its LoginActivity loads:
//   GET  /oauth/auth      the sign-in page (email and password form) -> 302 <redirect_uri>?code=...&state=...
//   POST /oauth/token     grant_type=authorization_code (code, redirect_uri) or refresh_token; Basic client auth
//   GET  /oauth/userinfo  Authorization: Bearer <access token> -> the user and their accounts
package com.dalvoza.standin

import java.util.Base64

internal class StandInAccountServer(private val server: StandInServer) {

    /** Called under the server's lock. */
    fun handle(request: Request): Response {
        val path = request.segments.drop(1).joinToString("/")
        return when ("${request.method} $path") {
            "GET auth" -> signInPage(request.query, null)
            "POST auth" -> signIn(request.form())
            "POST token" -> token(request)
            "GET userinfo" -> userInfo(request)
            else -> throw oauthError(404, "not_found", "No such endpoint: ${request.method} /oauth/$path")
        }
    }

    /** The OAuth web page: client_id, response_type=code, redirect_uri, optional state and login_hint. */
    private fun signInPage(params: Map<String, String>, error: String?): Response {
        val redirectUri = params["redirect_uri"]
        // Only presence is checked here, so any client_id and redirect_uri are accepted, whereas a
        // real OAuth server rejects an unregistered client or a redirect_uri not registered for
        // that client.
        if (params["client_id"].isNullOrEmpty() || redirectUri.isNullOrEmpty() || params["response_type"] != "code") {
            throw oauthError(400, "invalid_request", "client_id, redirect_uri and response_type=code are required")
        }
        fun hidden(name: String) =
            params[name]?.let { "<input type=\"hidden\" name=\"$name\" value=\"${html(it)}\">" }.orEmpty()
        return Response.html(
            "<!DOCTYPE html><html><head><title>Stand-in sign-in</title></head><body><h1>Sign in</h1>" +
                (error?.let { "<p id=\"error\">${html(it)}</p>" }.orEmpty()) +
                "<form method=\"post\" action=\"/oauth/auth\">" +
                hidden("client_id") + hidden("redirect_uri") + hidden("response_type") + hidden("state") +
                "<input id=\"email\" name=\"email\" value=\"${html(params["login_hint"] ?: params["email"].orEmpty())}\">" +
                "<input id=\"password\" name=\"password\" type=\"password\">" +
                "<button id=\"submit\" type=\"submit\">Sign in</button></form></body></html>",
            if (error == null) 200 else 401
        )
    }

    /** The sign-in form's POST: a known email and password redirect to redirect_uri with a new code. */
    private fun signIn(form: Map<String, String>): Response {
        val user = server.userByEmail(form["email"])?.takeIf { it.password == form["password"] }
            ?: return signInPage(form, "Unknown email or wrong password")
        val redirectUri = form["redirect_uri"].orEmpty()
        val code = server.issueAuthCode(user.userId, redirectUri)
        val location = withQuery(redirectUri, "code", code)
        return Response.redirect(form["state"]?.let { withQuery(location, "state", it) } ?: location)
    }

    private fun token(request: Request): Response {
        val client = request.header("Authorization").orEmpty().let { header ->
            if (!header.startsWith("Basic ")) null
            else runCatching { String(Base64.getDecoder().decode(header.substring(6).trim())) }.getOrNull()
        }
        // Any Basic credential with a non-empty client id passes, since neither the id nor the
        // secret is checked, unlike a real OAuth token endpoint, which answers invalid_client for
        // an unknown client or a wrong secret.
        if (client == null || client.substringBefore(':', "").isEmpty()) {
            throw oauthError(401, "invalid_client", "Basic client authentication is required")
        }
        val form = request.form()
        val userId = when (form["grant_type"]) {
            "authorization_code" -> {
                val code = server.authCodes.remove(form["code"].orEmpty())
                    ?: throw oauthError(400, "invalid_grant", "Unknown or used authorization code")
                if (code.redirectUri != null && code.redirectUri != form["redirect_uri"]) {
                    throw oauthError(400, "invalid_grant", "redirect_uri does not match the one the code was issued for")
                }
                code.userId
            }
            "refresh_token" -> server.refreshTokens[form["refresh_token"].orEmpty()]
                ?: throw oauthError(400, "invalid_grant", "Unknown or revoked refresh token")
            else -> throw oauthError(400, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token")
        }
        val tokens = server.issueTokens(userId)
        return Response.json(
            jsonOf(
                "access_token" to tokens.accessToken,
                "token_type" to "Bearer",
                "refresh_token" to tokens.refreshToken,
                "expires_in" to tokens.expiresIn
            )
        )
    }

    private fun userInfo(request: Request): Response {
        val token = request.header("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val user = server.userOfAccessToken(token)
            ?: throw oauthError(401, "invalid_token", "The access token is unknown or expired")
        val nameParts = user.name.trim().split(Regex("\\s+"), limit = 2)
        return Response.json(
            jsonOf(
                "sub" to user.userId,
                "name" to user.name,
                "given_name" to nameParts.first(),
                "family_name" to nameParts.getOrElse(1) { "" },
                "created" to isoTime(user.created),
                "email" to user.email,
                "accounts" to user.accountIds.mapIndexed { i, id ->
                    jsonOf(
                        "account_id" to id,
                        "is_default" to (i == 0),
                        "account_name" to server.accounts.getValue(id).name,
                        "base_uri" to server.address
                    )
                }
            )
        )
    }
}
