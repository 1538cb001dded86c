// Replacement for the eSign REST client (not available here), ApiClient: written from the SDK's calls; only the members the SDK uses.
package com.dalvoza.esign.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST API interfaces (AccountsApi, EnvelopesApi, ...) with Retrofit over OkHttp.
 *
 * <p>Use: {@link #configureFromOkclient} with the app's client, set the base URL (ending in
 * {@code .../restapi/}) on {@link #getAdapterBuilder()}, add named interceptors with
 * {@link #addAuthorization}, then {@link #createService}. No base URL is preset, so
 * {@code createService} fails with IllegalStateException until one is set.
 */
public class ApiClient {

    /** Named interceptors; adding one under a name already present replaces it. */
    private final Map<String, Interceptor> apiAuthorizations = new LinkedHashMap<>();
    private OkHttpClient.Builder okBuilder;
    private final Retrofit.Builder adapterBuilder;

    public ApiClient() {
        okBuilder = new OkHttpClient.Builder();
        adapterBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(createGson()));
    }

    /**
     * The models keep every scalar (dates, numbers, flags) as String, as the server sends them, so
     * Gson's defaults suffice: it also reads JSON numbers and booleans into String fields. Null
     * fields are left out of request bodies.
     */
    private static Gson createGson() {
        return new GsonBuilder().create();
    }

    /** Takes over the timeouts, interceptors and TLS settings of an existing client. */
    public void configureFromOkclient(OkHttpClient okClient) {
        okBuilder = okClient.newBuilder();
    }

    /** The Retrofit builder that {@link #createService} uses; callers set the base URL on it. */
    public Retrofit.Builder getAdapterBuilder() {
        return adapterBuilder;
    }

    /**
     * Adds an interceptor under a name, replacing any interceptor added before under that name.
     * These interceptors run before the client's own ones, so the latter see the final request.
     */
    public void addAuthorization(String authName, Interceptor authorization) {
        apiAuthorizations.put(authName, authorization);
    }

    /** Creates an implementation of a Retrofit interface with the current base URL, client and interceptors. */
    public <S> S createService(Class<S> serviceClass) {
        OkHttpClient.Builder builder = okBuilder.build().newBuilder();
        builder.interceptors().addAll(0, new ArrayList<>(apiAuthorizations.values()));
        return adapterBuilder.client(builder.build()).build().create(serviceClass);
    }
}
