/*
 * Wraps single Android framework calls in static methods that build credential-service objects,
 * exceptions or builders from their arguments, fetch a Flutter activity's back-callback
 * dispatcher, or report an outcome to an OutcomeReceiver. No state is kept and no call order is
 * required, and every non-empty method returns or performs exactly one framework call with its
 * arguments passed through unchanged.
 */
package com.google.android.gms.common.util;

import android.app.slice.Slice;
import android.content.pm.SigningInfo;
import android.credentials.ClearCredentialStateException;
import android.credentials.CreateCredentialException;
import android.credentials.GetCredentialException;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.service.credentials.Action;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateEntry;
import android.service.credentials.CredentialEntry;
import android.service.credentials.RemoteEntry;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;

public final class zzc$$ExternalSyntheticApiModelOutline0 {

    /**
     * The first string is the error type and the second the message, the same two-string shape as
     * the two exception factories below.
     */
    public static ClearCredentialStateException m(String type, String message) {
        return new ClearCredentialStateException(type, message);
    }

    public static CreateCredentialException m_2(String type, String message) {
        return new CreateCredentialException(type, message);
    }

    public static GetCredentialException m_3(String type, String message) {
        return new GetCredentialException(type, message);
    }

    public static void m_8() {
    }

    public static Action m(Slice slice) {
        return new Action(slice);
    }

    /**
     * The request pairs a credential type and its data bundle with the caller's identity, which
     * the CallingAppInfo factory further down can build.
     */
    public static BeginCreateCredentialRequest m(String type, Bundle data, CallingAppInfo callingAppInfo) {
        return new BeginCreateCredentialRequest(type, data, callingAppInfo);
    }

    /**
     * Builders come back unbuilt, so the caller adds entries and calls build itself.
     */
    public static BeginCreateCredentialResponse.Builder m() {
        return new BeginCreateCredentialResponse.Builder();
    }

    public static BeginGetCredentialOption m(String id, String type, Bundle data) {
        return new BeginGetCredentialOption(id, type, data);
    }

    public static BeginGetCredentialRequest.Builder m_4() {
        return new BeginGetCredentialRequest.Builder();
    }

    public static BeginGetCredentialResponse.Builder m_5() {
        return new BeginGetCredentialResponse.Builder();
    }

    public static CallingAppInfo m(String packageName, SigningInfo signingInfo, String origin) {
        return new CallingAppInfo(packageName, signingInfo, origin);
    }

    public static CreateEntry m_6(Slice slice) {
        return new CreateEntry(slice);
    }

    /**
     * A credential entry ties the slice shown to the user to the option it answers, as made by the
     * BeginGetCredentialOption factory above.
     */
    public static CredentialEntry m(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }

    public static RemoteEntry m_7(Slice slice) {
        return new RemoteEntry(slice);
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    public static void m$4() {
    }

    public static void m$5() {
    }

    /**
     * Java chooses between the two outcome overloads by the argument's static type. An argument
     * typed Throwable goes to the onError version below, but a Throwable held in an Object
     * variable lands here in onResult.
     */
    public static void m(OutcomeReceiver outcomeReceiver, Object result) {
        outcomeReceiver.onResult(result);
    }

    public static void m(OutcomeReceiver outcomeReceiver, Throwable error) {
        outcomeReceiver.onError(error);
    }

    public static void m$6() {
    }

    public static void m$7() {
    }

    public static void m$8() {
    }
}
