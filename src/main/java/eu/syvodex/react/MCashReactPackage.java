/*
 * Registers the app's native modules and its single camera scanner view manager with React Native.
 * Each createNativeModules call builds one OkHttpClient from the injected builder and one set of
 * SRP-6 parameters, using CommonCryptoUtils' 2048-bit N and g with SHA-1. The same client goes to
 * the dummy network, API client and device registration modules. The params and a verifier
 * generator are shared by the two modules that run SRP, as is the injected session manager. The
 * share, exit and phone-number modules get only the React context.
 */
package eu.syvodex.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6VerifierGenerator;
import com.nimbusds.srp6.XRoutineWithUserIdentity;

import eu.syvodex.api.crypto.CommonCryptoUtils;
import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.react.modules.APIClientReactNativeModule;
import eu.syvodex.react.modules.DeviceRegistration;
import eu.syvodex.react.modules.DummyNetworkModule;
import eu.syvodex.react.modules.ExitModule;
import eu.syvodex.react.modules.PhoneNumberModule;
import eu.syvodex.react.modules.ShareModule;
import eu.syvodex.react.viewmanagers.ReactCameraScannerViewManager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

public class MCashReactPackage implements ReactPackage {
    private final UserSessionManager sessionManager;
    /**
     * The builder is kept rather than a built client, so the client is created when React asks for
     * modules.
     */
    private final OkHttpClient.Builder okHttpBuilder;

    public MCashReactPackage(UserSessionManager sessionManager, OkHttpClient.Builder okHttpClientBuilder) {
        this.sessionManager = sessionManager;
        this.okHttpBuilder = okHttpClientBuilder;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        final BigInteger N = CommonCryptoUtils.N_2048;
        final BigInteger g = CommonCryptoUtils.G_2048;
        // The hash name given here selects the digest used throughout the SRP computations built
        // on these params.
        final SRP6CryptoParams srp6CryptoParams = new SRP6CryptoParams(N, g, "SHA1");

        final OkHttpClient client = okHttpBuilder.build();
        final SRP6VerifierGenerator srp6VerifierGenerator = new SRP6VerifierGenerator(srp6CryptoParams);
        // This X routine derives x from both username and password. The login client in
        // APIClientReactNativeModule sets the same routine, so verifiers made here match the login
        // proof.
        srp6VerifierGenerator.setXRoutine(new XRoutineWithUserIdentity());

        // Arrays.asList yields a fixed-size list; React only reads it.
        return Arrays.<NativeModule>asList(
                new DummyNetworkModule(reactContext, client),
                new APIClientReactNativeModule(reactContext, client, sessionManager, srp6CryptoParams, srp6VerifierGenerator),
                new DeviceRegistration(reactContext, client, sessionManager, CommonCryptoUtils.SRAND, srp6CryptoParams, srp6VerifierGenerator),
                new ShareModule(reactContext),
                new ExitModule(reactContext),
                new PhoneNumberModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new ReactCameraScannerViewManager()
        );
    }
}
