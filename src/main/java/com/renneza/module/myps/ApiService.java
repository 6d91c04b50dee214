/*
 * Declares the HTTP endpoints of the account and licence server as a Retrofit interface. It covers
 * authentication and token refresh, account registration and upkeep, and licence listing,
 * assignment, activation and removal. Each method returns an unexecuted Call, so nothing is sent
 * until the caller runs execute or enqueue, and a Call runs only once unless it is cloned. Methods
 * that take authToken send it as the Authorization header exactly as given, so any scheme prefix
 * the server expects must already be in the string.
 */
package com.renneza.module.myps;

import com.renneza.module.myps.model.ActivateRequest;
import com.renneza.module.myps.model.ActivateResponse;
import com.renneza.module.myps.model.ActivationResponse;
import com.renneza.module.myps.model.AssignResponse;
import com.renneza.module.myps.model.ChangePasswordRequest;
import com.renneza.module.myps.model.FreeActivateRequest;
import com.renneza.module.myps.model.GPlayActivateRequest;
import com.renneza.module.myps.model.GeneralResponse;
import com.renneza.module.myps.model.LoginRefreshRequest;
import com.renneza.module.myps.model.LoginRequest;
import com.renneza.module.myps.model.LoginResponse;
import com.renneza.module.myps.model.RegisterRequest;
import com.renneza.module.myps.model.RegisterResponse;
import com.renneza.module.myps.model.Send2FACodeRequest;
import com.renneza.module.myps.model.UserDetailsResponse;
import com.renneza.module.myps.model.UserLicensesResponse;
import com.renneza.module.myps.model.UserOverviewResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface ApiService {
    /**
     * Paths start with "/", so Retrofit resolves them against the host of the base URL and drops
     * any path the base URL carries. Only login takes a free-form header map, which lets the
     * caller add any request headers, and it shares LoginResponse with RefreshToken.
     */
    @POST("/api/TokenAuth/Authenticate")
    Call<LoginResponse> login(@HeaderMap Map<String, String> headers, @Body LoginRequest body);

    @POST("/api/TokenAuth/SendTwoFactorAuthCode")
    Call<GeneralResponse> send2FACodeRequest(@Body Send2FACodeRequest body);

    @POST("/api/TokenAuth/RefreshToken")
    Call<LoginResponse> loginRefresh(@Body LoginRefreshRequest body);

    @POST("/api/TokenAuth/Logout")
    Call<GeneralResponse> logout(@Header("Authorization") String authToken);

    @POST("/api/services/app/Account/Register")
    Call<RegisterResponse> register(@Body RegisterRequest body);

    /**
     * Retrofit URL-encodes query values before appending them; for example, the @ in an address is
     * sent as %40.
     */
    @POST("/api/services/app/Account/SendEmailConfirmationCode")
    Call<GeneralResponse> resendConfirmEmail(@Query("email") String email);

    /**
     * This endpoint names its parameter emailAddress, unlike the email parameter of the
     * confirmation resend.
     */
    @POST("/api/services/app/Account/SendPasswordResetCode")
    Call<GeneralResponse> askResetPassword(@Query("emailAddress") String email);

    @POST("/api/services/app/User/ChangePassword")
    Call<GeneralResponse> changePassword(@Header("Authorization") String authToken, @Body ChangePasswordRequest body);

    @DELETE("/api/services/app/Session/DeleteAccount")
    Call<GeneralResponse> deleteAccount(@Header("Authorization") String authToken, @Query("Password") String password);

    @GET("/api/services/app/Session/GetCurrentLoginInformations")
    Call<UserDetailsResponse> getUserDetails(@Header("Authorization") String authToken);

    @GET("/api/services/app/License/GetAllCurrentUserLicenses")
    Call<UserLicensesResponse> getUserLicenses(@Header("Authorization") String authToken);

    @POST("/api/services/app/License/AssignLicenseToCurrentUser")
    Call<AssignResponse> assignLicense(@Header("Authorization") String authToken, @Query("shortKey") String shortKey);

    @GET("/api/services/app/License/GetCurrentUserOverview")
    Call<UserOverviewResponse> getUserOverview(@Header("Authorization") String authToken);

    @GET("/api/services/app/License/GetActivation")
    Call<ActivationResponse> getActivation(@Header("Authorization") String authToken, @Query("id") String id);

    /**
     * The three activation calls share ActivateResponse and differ only in their endpoint and
     * request body type: a plain licence, the GPlay variant, or the Free variant.
     */
    @POST("/api/services/app/License/ActivateLicense")
    Call<ActivateResponse> activateLicense(@Header("Authorization") String authToken, @Body ActivateRequest body);

    @POST("/api/services/app/License/GPlayLicense")
    Call<ActivateResponse> activateGPlayLicense(@Header("Authorization") String authToken, @Body GPlayActivateRequest body);

    @POST("/api/services/app/License/FreeLicense")
    Call<ActivateResponse> activateFreeLicense(@Header("Authorization") String authToken, @Body FreeActivateRequest body);

    /**
     * The activation is identified by a query parameter named activationId, not by a request body.
     */
    @DELETE("/api/services/app/License/DeleteActivation")
    Call<GeneralResponse> deleteActivation(@Header("Authorization") String authToken, @Query("activationId") String activationId);
}
