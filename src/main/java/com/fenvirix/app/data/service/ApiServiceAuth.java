/*
 * Declares the one subscriber lookup on the api_auth_link host, keyed by a MAC path segment.
 */
package com.fenvirix.app.data.service;

import com.fenvirix.app.model.AuthResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiServiceAuth {
    @GET("/api/v1/subscribers/MAC/{mac}")
    Single<AuthResponse> getAuthData(@Path("mac") String mac);
}
