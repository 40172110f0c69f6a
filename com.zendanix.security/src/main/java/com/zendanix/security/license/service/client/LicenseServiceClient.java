/*
 * Talks to a license server over HTTP POST for two operations: checking an existing license by
 * serial number, and requesting a license file for an activation code and a set of fingerprints.
 * Each request starts in createSecurityRequest, which adds version, timestamp and hash parameters.
 * Then come the operation's own parameters, and sign runs last, so its signature covers everything
 * sent. Requests run through HttpClientUtil.runWithSystemProxy, and status codes map to
 * LicenseException error kinds. Validation replies are parsed as key=value lines, and their
 * timestamp is checked with the shared Signing instance and against the local clock.
 */
package com.zendanix.security.license.service.client;

import com.zendanix.proxy.httpclient.HttpClientUtil;
import com.zendanix.proxy.httpclient.HttpClientUtil.HttpClientRunnable;
import com.zendanix.security.internal.SecurityActivator;
import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;
import com.zendanix.security.internal.license.service.impl.Signing;
import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseException.ELicenseError;
import com.zendanix.security.license.service.LicenseInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class LicenseServiceClient
{

   /** Maximum allowed difference between server and local time in milliseconds. */
   private static final long MAX_TIME_DIFF = 5 * 60 * 1000L;

   /**
    * Appended to the base URL to form requestUri, the target of requestLicenseFile.
    */
   private static final String REQUEST_SUFFIX = "/request";

   /**
    * Appended to the base URL to form validationUri, the target of checkLicense.
    */
   private static final String VALIDATION_SUFFIX = "/verify";

   /**
    * Request parameter names. sign sorts all parameters by these names before building the signed
    * string, so renaming one changes what gets signed.
    */
   private static final String PARAM_SECURITY_VERSION = "SEC_VERSION";

   private static final String PARAM_SECURITY_HASH = "SEC_HASH";

   private static final String PARAM_SECURITY_TIMESTAMP = "SEC_TIME";

   private static final String PARAM_SIGNATURE = "SIG";

   private static final String PARAM_CODE = "CODE";

   private static final String PARAM_LICENSE_NUMBER = "LIC_NUM";

   private static final String PARAM_FINGERPRINT = "FINGERPRINT";

   private static final String PARAM_EMAIL = "EMAIL";

   /**
    * Keys expected in a successful validation reply; if either is missing, handleValidationOk
    * fails with PARSE_ERROR.
    */
   private static final String RESP_TIME = "TIME";

   private static final String RESP_SIG = "SIG";

   /**
    * Exact body of a 400 reply that maps to TOO_FEW_FINGERPRINTS; any other 400 body maps to
    * PARSE_ERROR.
    */
   private static final String RESP_TOO_FEW_FINGERPRINTS = "TOO_FEW_FINGERPRINTS";

   /**
    * The reply body is split into lines first, then each line is split on '='.
    */
   private static final Pattern SPLIT_LINE = Pattern.compile("\n");

   private static final Pattern SPLIT_KEYVALUE = Pattern.compile("=");

   private final URI requestUri;

   private final URI validationUri;

   private final String version;

   private final String securityHash;

   /**
    * Signs outgoing parameter strings and verifies the server's signature over its timestamp.
    */
   private final Signing verification;

   /**
    * @param baseServiceUrl <code>String</code>
    */
   public LicenseServiceClient(String baseServiceUrl)
   {
      // Takes the version, Signing and hash from the activator singleton.
      this(baseServiceUrl, SecurityActivator.getInstance().getVersion(), SecurityActivator.getInstance()
         .getVerification(), SecurityActivator.getInstance().getSecurityHash());
   }

   /**
    * @param baseServiceUrl <code>String</code>
    * @param version <code>String</code>
    * @param verification <code>Signing</code>
    * @param hash <code>String</code>
    */
   public LicenseServiceClient(String baseServiceUrl, String version, Signing verification,
      String hash)
   {
      super();
      try
      {
         this.validationUri = new URI(baseServiceUrl + VALIDATION_SUFFIX);
         this.requestUri = new URI(baseServiceUrl + REQUEST_SUFFIX);
      }
      catch (URISyntaxException e)
      {
         throw new IllegalArgumentException("Invalid url", e);
      }
      this.version = version;
      this.verification = verification;
      this.securityHash = hash;
   }

   /**
    * @param license
    * @throws IOException
    * @throws LicenseException
    */
   public void checkLicense(final LicenseInformation license) throws IOException, LicenseException
   {
      // Returns normally only on a 200 reply whose body parses and passes handleValidationOk;
      // every other path throws.
      try
      {
         HttpClientUtil.runWithSystemProxy(this.validationUri,
            new HttpClientRunnable<Void>()
            {

               @Override
               public Void run(HttpClient configuredClient) throws Exception
               {
                  // Security parameters first, then the serial number, then sign, so the signature
                  // also covers the serial number.
                  final PostMethod post = createSecurityRequest(validationUri.toString());
                  post.setParameter(PARAM_LICENSE_NUMBER, license.getSerialNumber());
                  sign(post);
                  final int response = configuredClient.executeMethod(post);
                  switch (response)
                  {
                     case HttpStatus.SC_OK:
                        // Even with status 200, a body that fails parsing, signature or clock
                        // checks still throws.
                        handleValidationOk(parseResponse(post));
                        return null;
                     case HttpStatus.SC_FORBIDDEN:
                        throw new LicenseException(ELicenseError.DISABLED);
                     case HttpStatus.SC_NOT_FOUND:
                        throw new LicenseException(ELicenseError.NO_LICENSE);
                     case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw new LicenseException(ELicenseError.SERVER_ERROR);
                     case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                        throw new LicenseException(ELicenseError.PROXY_AUTH_FAILED);
                     // Any status not listed, including other 2xx and redirects, is reported as
                     // PARSE_ERROR.
                     default:
                        throw new LicenseException(ELicenseError.PARSE_ERROR);
                  }
               }
            });
      }
      catch (InvocationTargetException e)
      {
         // Unwraps InvocationTargetException so callers see the original IOException,
         // LicenseException or RuntimeException; any other checked cause is wrapped in a
         // RuntimeException.
         final Throwable target = e.getTargetException();
         if (target instanceof IOException)
         {
            throw (IOException)target;
         }
         else if (target instanceof LicenseException)
         {
            throw (LicenseException)target;
         }
         else if (target instanceof RuntimeException)
         {
            throw (RuntimeException)target;
         }
         else
         {
            throw new RuntimeException("Unexpected exception", target);
         }
      }
   }

   /**
    * @param activationCode <code>String</code>
    * @param fingerPrints {@link Set}<{@link FingerPrint}>
    * @return <code>String</code>
    * @throws IOException
    * @throws LicenseException
    */
   public String requestLicenseFile(String activationCode, Set<FingerPrint> fingerPrints)
      throws IOException, LicenseException
   {
      // Passing null means no EMAIL parameter is added to the request.
      return requestLicenseFile(activationCode, null, fingerPrints);
   }

   /**
    * @param activationCode <code>String</code>
    * @param email <code>String</code>
    * @param fingerPrints {@link Set}<{@link FingerPrint}>
    * @return <code>String</code>
    * @throws IOException
    * @throws LicenseException
    */
   public String requestLicenseFile(final String activationCode, final String email,
      final Set<FingerPrint> fingerPrints) throws IOException, LicenseException
   {
      try
      {
         return HttpClientUtil.runWithSystemProxy(this.requestUri,
            new HttpClientRunnable<String>()
            {

               @Override
               public String run(HttpClient configuredClient) throws Exception
               {
                  // Same order as in checkLicense: the optional email is added before sign, so it
                  // is signed when present.
                  final PostMethod post = createSecurityRequest(requestUri.toString());
                  post.setParameter(PARAM_CODE, activationCode);
                  post.setParameter(PARAM_FINGERPRINT, serializeFingerPrints(fingerPrints));
                  if (null != email)
                  {
                     post.setParameter(PARAM_EMAIL, email);
                  }
                  sign(post);

                  final int response = configuredClient.executeMethod(post);
                  switch (response)
                  {
                     // Only 202 Accepted succeeds, and the raw body is returned unchanged as the
                     // license file text.
                     case HttpStatus.SC_ACCEPTED:
                        return post.getResponseBodyAsString();
                     case HttpStatus.SC_BAD_REQUEST:
                        throw new LicenseException(handleClientError(post.getResponseBodyAsString()));
                     case HttpStatus.SC_UNAUTHORIZED:
                        throw new LicenseException(ELicenseError.EMAIL_REQUIRED);
                     case HttpStatus.SC_FORBIDDEN:
                        throw new LicenseException(ELicenseError.EXPIRED);
                     case HttpStatus.SC_CONFLICT:
                        throw new LicenseException(ELicenseError.FINGERPRINT_MISMATCH);
                     case HttpStatus.SC_NOT_FOUND:
                        throw new LicenseException(ELicenseError.NO_LICENSE);
                     case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw new LicenseException(ELicenseError.SERVER_ERROR);
                     case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                        throw new LicenseException(ELicenseError.PROXY_AUTH_FAILED);
                     default:
                        throw new LicenseException(ELicenseError.PARSE_ERROR);
                  }
               }
            });
      }
      catch (InvocationTargetException e)
      {
         final Throwable target = e.getTargetException();
         if (target instanceof IOException)
         {
            throw (IOException)target;
         }
         else if (target instanceof LicenseException)
         {
            throw (LicenseException)target;
         }
         else if (target instanceof RuntimeException)
         {
            throw (RuntimeException)target;
         }
         else
         {
            throw new RuntimeException("Unexpected exception", target);
         }
      }
   }

   /**
    * Orders parameters by name with case-sensitive String.compareTo. Arrays.sort on objects is
    * stable, so duplicate names keep their insertion order.
    */
   private static final Comparator<NameValuePair> PARAMS_COMPARATOR = new Comparator<NameValuePair>()
   {
      @Override
      public int compare(NameValuePair o1, NameValuePair o2)
      {
         return o1.getName().compareTo(o2.getName());
      }
   };

   /**
    * Signs the name/value pairs of the request, sorted by name, and adds the signature as parameter.
    *
    * @param method <code>PostMethod</code>
    */
   private void sign(PostMethod method)
   {
      // Sorts a copy, so the request's own parameter order is left as it was.
      final NameValuePair[] data =
         Arrays.copyOf(method.getParameters(), method.getParameters().length);
      Arrays.sort(data, PARAMS_COMPARATOR);
      final StringBuilder sb = new StringBuilder();
      // Name and value are joined with no separators. For example, SEC_VERSION=test,
      // SEC_TIME=1000, SEC_HASH=hash and CODE=abc sort to
      // "CODEabcSEC_HASHhashSEC_TIME1000SEC_VERSIONtest".
      for (NameValuePair pair : data)
      {
         sb.append(pair.getName());
         sb.append(pair.getValue());
      }
      // SIG is added only after the string is built, so it is not part of what it signs.
      method.addParameter(PARAM_SIGNATURE, this.verification.sign(sb.toString()));
   }

   /**
    * @param url <code>String</code>
    * @return <code>PostMethod</code>
    */
   private PostMethod createSecurityRequest(String url)
   {
      // Timestamp is taken from the local clock when the request is built, not when it is sent.
      final PostMethod ret = new PostMethod(url);
      final long time = System.currentTimeMillis();
      ret.setParameter(PARAM_SECURITY_VERSION, this.version);
      ret.setParameter(PARAM_SECURITY_TIMESTAMP, String.valueOf(time));
      ret.setParameter(PARAM_SECURITY_HASH, this.securityHash);
      return ret;
   }

   private static Map<String, String> parseResponse(PostMethod post) throws IOException,
      LicenseException
   {
      try
      {
         final String body = post.getResponseBodyAsString();
         final Map<String, String> ret = new HashMap<String, String>();
         // Pattern.split drops trailing empty strings, so a final newline is harmless. A blank or
         // '='-less line in the middle has no index 1 and ends in PARSE_ERROR. For "a=b=c" the
         // value is "b". A duplicate key keeps its last value.
         final String[] ss = SPLIT_LINE.split(body);
         for (String line : ss)
         {
            final String[] keyValue = SPLIT_KEYVALUE.split(line);
            final String key = keyValue[0].trim();
            final String value = keyValue[1].trim();
            ret.put(key, value);
         }
         return ret;
      }
      catch (Exception e)
      {
         // Any failure, including reading the body, becomes PARSE_ERROR and loses the original
         // cause.
         throw new LicenseException(ELicenseError.PARSE_ERROR);
      }
   }

   /**
    * @param content <code>String</code>
    * @return {@link ELicenseError}
    */
   private ELicenseError handleClientError(String content)
   {
      // Exact, case-sensitive match with no trimming, so a body with a trailing newline falls
      // through to PARSE_ERROR.
      if (content.equals(RESP_TOO_FEW_FINGERPRINTS))
      {
         return ELicenseError.TOO_FEW_FINGERPRINTS;
      }
      return ELicenseError.PARSE_ERROR;
   }

   private void handleValidationOk(Map<String, String> params) throws LicenseException
   {
      final String timestamp = params.get(RESP_TIME);
      final String signature = params.get(RESP_SIG);
      if ((null == timestamp) || (null == signature))
      {
         throw new LicenseException(ELicenseError.PARSE_ERROR);
      }

      long serverTime = 0;
      try
      {
         // Parsed before the signature check, so a non-numeric timestamp reports PARSE_ERROR
         // rather than SIGNATURE_MISMATCH.
         serverTime = Long.parseLong(timestamp);
      }
      catch (NumberFormatException e)
      {
         throw new LicenseException(ELicenseError.PARSE_ERROR);
      }

      // Verifies the timestamp string exactly as received, before trimming for parsing would make
      // any difference, since parseResponse already trimmed it.
      if (!this.verification.verify(timestamp, signature))
      {
         throw new LicenseException(ELicenseError.SIGNATURE_MISMATCH);
      }

      // Example: server time 1000000000 against local time 1000400000 gives a difference of
      // 400000, above the 300000 limit, so it throws. A difference of exactly 300000 passes.
      final long timeDiff = Math.abs(serverTime - System.currentTimeMillis());
      if (timeDiff > MAX_TIME_DIFF)
      {
         // Clock skew is reported as PARSE_ERROR, not as a separate error kind.
         throw new LicenseException(ELicenseError.PARSE_ERROR);
      }
   }

   /**
    * @param fingerPrints Iterable<{@link FingerPrint}>
    * @return <code>String</code>
    */
   private String serializeFingerPrints(Iterable<FingerPrint> fingerPrints)
   {
      // Produces "name:value" entries joined by ';', in the set's iteration order; an empty set
      // yields an empty string.
      final StringBuilder sb = new StringBuilder();
      for (FingerPrint fp : fingerPrints)
      {
         if (sb.length() > 0)
         {
            sb.append(";");
         }
         sb.append(fp.getName());
         sb.append(":");
         sb.append(fp.getFingerPrint());
      }
      return sb.toString();
   }

   /**
    * @param args <code>String[]</code>
    * @throws Exception
    */
   public static void main(String[] args) throws Exception
   {

      // Manual run: builds a Signing from a PublicKey deserialized from the embedded encoded
      // bytes.
      byte[] bs =
         Util.decode("-315cv78zb28r3dmzv1ipxy4p1vgg5ywh74itsorqu4u74nbixev1beks0pily506z59ux6agc3ev0mon85hkqph1g4f9ih4x8sq5bde4ynmzz0cq0d87hc1i9dj0yd5r1fq9931454kv9f0vtyx7xxsh1t1gzddskzzsjacmnenvdn4gyvsu6qui26gmjgdrfwy4wljv1800qpnna6wk7qedjfg33cv8qg7i2i9mbx5ybj7am9wggdyunoi0ddx9wu8ao6w01123jgz61wugda3juiojknkq7fz6q1jgad3r40agq7x0iw9aaro2pgmgvp1su7qleqtrrfp0k0uvm2v4qs51i2yi02ro3fgq7ld2xoyb7cuqyowedzj56g6mkwydfbt4ezuimbojzvfi6mxsmquxoz3pqqyq4ahbtausr1qtwxu3ms3vllqu6334l21mhfhtzwl4vb31z49dzg07pdkprjjex3ilex6os3ulwrvnjthkm71xj937qowi4kg9w5b3ug429qjjecrzgaefncngtt9p50soi1dpsliuh2nev74kbh5fgwe5vuanxr2azk3eh4fpu48idau8h8r1hh6rucczle0bdw1iul09rs4i15yyccl2a0fiopgf8uh786j1hb99hc393p9og44ohgamohia9iy6zr2hn1cp38obfm057mhumrj9thk8yf4smnkmupzuaojvigo72fx3wqonyqzo1wcchsbg8he1fkfyg93y6mvd4hzghkqf62v2nwpmvama15pfqlufwjd6q9h1t1lmetmvpxjr42gak3mmlasvb9esktcbhy3rgnal42wtgdlxop5nuq20t");
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs));
      // The cast fails with ClassCastException if the stream holds anything other than a
      // PublicKey.
      PublicKey publicKey = (PublicKey)ois.readObject();
      Signing sig = new Signing(publicKey);

      // The literal version "test" and hash "hash" go out as SEC_VERSION and SEC_HASH.
      LicenseServiceClient lic =
         new LicenseServiceClient("http://localhost:8080/license-checkout/license", "test", sig,
            "hash");
      FingerPrint fp = new FingerPrintImpl("A", "B");
      // Sends a one-fingerprint request without an email and prints the license file text returned
      // on 202.
      System.out.println(lic.requestLicenseFile("2bguqitg9vmuscb69nd5lyxxiecquec",
         new HashSet<FingerPrint>(Arrays.asList(new FingerPrint[]
         { fp }))));

   }

}
