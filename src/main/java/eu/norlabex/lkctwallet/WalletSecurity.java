/*
 * Keeps a wallet password behind strong biometrics and moves a seed to or from an NFC NDEF card,
 * reporting every outcome through WalletExtras.event or WalletExtras.message rather than return
 * values. Enrolling creates a per-book AndroidKeyStore AES-GCM key that needs authentication,
 * encrypts the password once the prompt succeeds, and stores the ciphertext and IV in preferences;
 * unlocking decrypts them with that IV. A card session is set up on the UI thread and does its tag
 * I/O on a single background executor. The session ends through cancel, the dialog, a 90-second
 * timeout or completion. The shared statics (prompt, dialog, cardRequest, generation) are changed
 * only from main-thread code; background code only reads generation to drop stale work.
 */
package eu.norlabex.lkctwallet;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public final class WalletSecurity {
  /**
   * A single thread, so card I/O jobs run one at a time in submission order.
   */
  private static final ExecutorService io=Executors.newSingleThreadExecutor();
  private static final Handler ui=new Handler(Looper.getMainLooper());
  private static final String MIME="application/vnd.example.lkct-seed";
  /**
   * Signal of the prompt now showing; each callback compares it with its own signal, so a replaced
   * prompt's late result is ignored.
   */
  private static CancellationSignal prompt;
  private static volatile AlertDialog dialog;
  /**
   * Request id of the open card session; endCard clears it, so "end" is sent for it at most once.
   */
  private static String cardRequest;
  // Incremented whenever a card session ends, so stale NFC callbacks and timeouts can detect they are outdated.
  private static volatile long generation;
  /**
   * Alias shared by the keystore entry and the preference keys, e.g. book "main" stores its
   * ciphertext under "lkct.bio.main.cipher".
   */
  private static String key(String book){return "lkct.bio."+book;}
  public static boolean available(){
    var a=WalletExtras.activity();
    // BiometricPrompt needs API 28.
    if(a==null||Build.VERSION.SDK_INT<28)return false;
    // From API 30 only BIOMETRIC_STRONG counts; older releases use fingerprint hardware with
    // enrolled prints instead.
    if(Build.VERSION.SDK_INT>=30){
      var m=a.getSystemService(BiometricManager.class);
      return m!=null&&m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)==BiometricManager.BIOMETRIC_SUCCESS;
    }
    @SuppressWarnings("deprecation")
    var f=a.getSystemService(FingerprintManager.class);
    return f!=null&&f.isHardwareDetected()&&f.hasEnrolledFingerprints();
  }
  public static boolean enrolled(String book){
    var a=WalletExtras.activity();
    // Enrollment is judged by the stored ciphertext alone, not by the keystore entry.
    return a!=null&&WalletExtras.prefs(a).contains(key(book)+".cipher");
  }
  public static void forget(String book){
    var a=WalletExtras.activity();
    if(a==null)return;
    // Keystore errors are ignored so the preferences below are still cleared.
    try{var s=KeyStore.getInstance("AndroidKeyStore");s.load(null);s.deleteEntry(key(book));}catch(Exception ignored){}
    WalletExtras.prefs(a).edit().remove(key(book)+".cipher").remove(key(book)+".iv").apply();
    WalletExtras.event("settings","","");
  }
  /**
   * With enroll, the password is encrypted and stored; otherwise it is unused and the decrypted
   * password is sent as an "unlock" event.
   */
  public static void biometric(String book,String request,String password,boolean enroll){
    var a=WalletExtras.activity();
    if(a==null||!available()){
      WalletExtras.event("status",request,WalletExtras.text("Silná biometrie není dostupná.","Strong biometrics unavailable.","Starke Biometrie nicht verfügbar."));
      return;
    }
    a.runOnUiThread(()->{
      // Clearing prompt before cancelling makes the old prompt's callbacks fail their identity
      // check and stay silent.
      if(prompt!=null){var old=prompt;prompt=null;old.cancel();}
      try{
        var store=KeyStore.getInstance("AndroidKeyStore");store.load(null);
        var cipher=Cipher.getInstance("AES/GCM/NoPadding");
        if(enroll){
          // An existing enrollment is reported as done without replacing its key or ciphertext.
          if(enrolled(book)){WalletExtras.event("settings",request,"");return;}
          var builder=new KeyGenParameterSpec.Builder(key(book),KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
          // Timeout 0 on API 30+ and validity -1 before it both require a fresh biometric check
          // for each cipher use.
          if(Build.VERSION.SDK_INT>=30)builder.setUserAuthenticationParameters(0,KeyProperties.AUTH_BIOMETRIC_STRONG);
          else builder.setUserAuthenticationValidityDurationSeconds(-1);
          var generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
          generator.init(builder.build());
          // Encrypt init lets the keystore choose a new IV, read back after doFinal.
          cipher.init(Cipher.ENCRYPT_MODE,generator.generateKey());
        }else{
          var iv=Base64.decode(WalletExtras.prefs(a).getString(key(book)+".iv",""),flags());
          // A missing key or one invalidated by new biometric enrollment makes init throw, which
          // the outer catch reports through failedBio.
          cipher.init(Cipher.DECRYPT_MODE,store.getKey(key(book),null),new GCMParameterSpec(128,iv));
        }
        var current=new CancellationSignal();
        // The negative button reaches only its own listener, never onAuthenticationError.
        var builder=new BiometricPrompt.Builder(a)
          .setTitle(WalletExtras.text("Odemknutí LKCT","Unlock LKCT","LKCT entsperren"))
          .setNegativeButton(WalletExtras.text("Zpět","Cancel","Abbrechen"),a.getMainExecutor(),(d,w)->{if(prompt==current){prompt=null;WalletExtras.event("status",request,WalletExtras.text("Biometrie zrušena.","Biometrics cancelled.","Biometrie abgebrochen."));}});
        if(Build.VERSION.SDK_INT>=30)builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Set before authenticate so every callback's prompt==current check can match.
        prompt=current;
        var callback=new BiometricPrompt.AuthenticationCallback(){
          @Override public void onAuthenticationError(int code,CharSequence message){if(prompt==current){prompt=null;WalletExtras.event("status",request,message.toString());}}
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){
            // prompt is cleared first so a later error for this prompt cannot report a second
            // status.
            if(prompt!=current||current.isCanceled())return;prompt=null;byte[] out=null;
            try{
              var authenticated=result.getCryptoObject().getCipher();
              // The book name is bound to the ciphertext as associated data.
              authenticated.updateAAD(book.getBytes(StandardCharsets.UTF_8));
              if(enroll){
                // Kept in out so the finally block zeroes these bytes.
                out=password.getBytes(StandardCharsets.UTF_8);
                var data=authenticated.doFinal(out);
                WalletExtras.prefs(a).edit()
                  .putString(key(book)+".cipher",Base64.encodeToString(data,flags()))
                  .putString(key(book)+".iv",Base64.encodeToString(authenticated.getIV(),flags()))
                  .apply();
                WalletExtras.event("settings",request,"");
              }else{
                var data=Base64.decode(WalletExtras.prefs(a).getString(key(book)+".cipher",""),flags());
                out=authenticated.doFinal(data);
                WalletExtras.event("unlock",request,new String(out,StandardCharsets.UTF_8));
              }
            }catch(Exception ignored){failedBio(request);}
            finally{if(out!=null)Arrays.fill(out,(byte)0);}
          }
        };
        // Wrapping the cipher lets the successful authentication unlock the key for exactly this
        // operation.
        builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher),current,a.getMainExecutor(),callback);
      }catch(Exception ignored){failedBio(request);}
    });
  }
  /**
   * One generic status covers every keystore or cipher failure and points the user to the
   * password.
   */
  private static void failedBio(String request){WalletExtras.event("status",request,WalletExtras.text("Použij heslo peněženky. Biometrii můžeš znovu nastavit.","Use your wallet password and set up biometrics again.","Wallet-Passwort verwenden und Biometrie erneut einrichten."));}
  public static boolean hasNfc(){var a=WalletExtras.activity();return a!=null&&NfcAdapter.getDefaultAdapter(a)!=null;}
  public static void cancel(){
    var a=WalletExtras.activity();if(a==null)return;
    a.runOnUiThread(()->{if(prompt!=null){var old=prompt;prompt=null;old.cancel();}endCard(a,true);});
  }
  /**
   * Bumping generation makes callbacks and timeouts of the ended session fail their checks; notify
   * is false when the session already sent its own final event.
   */
  private static void endCard(LkctWalletActivity a,boolean notify){
    var pending=cardRequest;cardRequest=null;generation+=1;
    // disableReaderMode can throw when the activity is not resumed; the session is torn down
    // anyway.
    try{var adapter=NfcAdapter.getDefaultAdapter(a);if(adapter!=null)adapter.disableReaderMode(a);}catch(RuntimeException ignored){}
    if(dialog!=null){var old=dialog;dialog=null;old.dismiss();}
    if(notify&&pending!=null)WalletExtras.event("end",pending,"");
  }
  /**
   * Backup seals the seed with the password onto a blank card; restore opens the card's envelope
   * and sends the seed as a "restore" event.
   */
  public static void card(String request,String password,String seed,boolean backup){
    var a=WalletExtras.activity();if(a==null)return;
    a.runOnUiThread(()->{
      // Any earlier session ends first; the generation read afterwards tags everything belonging
      // to this session.
      endCard(a,true);cardRequest=request;var current=generation;
      var adapter=NfcAdapter.getDefaultAdapter(a);
      // Calling endCard after cardRequest is set gives the caller an "end" event.
      if(adapter==null||!adapter.isEnabled()){WalletExtras.message("Zapni NFC v telefonu.","Turn on NFC on your phone.","NFC am Telefon einschalten.");endCard(a,true);return;}
      dialog=new AlertDialog.Builder(a)
        .setTitle(backup?WalletExtras.text("Záloha na NFC","Back up to NFC","NFC-Sicherung"):WalletExtras.text("Obnova z NFC","Restore from NFC","NFC-Wiederherstellung"))
        .setMessage(backup?WalletExtras.text("Přilož prázdnou zapisovatelnou NDEF kartu.","Hold an empty writable NDEF card to the phone.","Leere beschreibbare NDEF-Karte anlegen."):WalletExtras.text("Přilož kartu se zálohou LKCT.","Hold the LKCT backup card to the phone.","LKCT-Sicherungskarte anlegen."))
        .setNegativeButton(android.R.string.cancel,(d,w)->endCard(a,true)).create();
      // Back press or an outside tap also ends the session.
      dialog.setOnCancelListener(d->endCard(a,true));dialog.show();
      // A tag reported twice is processed only once.
      var once=new AtomicBoolean();
      adapter.enableReaderMode(a,tag->{
        // Runs on the NFC callback thread; stale or repeated taps return at once and the I/O moves
        // to io.
        if(current!=generation||!once.compareAndSet(false,true))return;
        io.execute(()->{
          var chars=password.toCharArray();byte[] local=null;
          try(Ndef ndef=Ndef.get(tag)){
            if(ndef==null)throw new IllegalArgumentException();
            ndef.connect();
            if(backup){
              // Only cards holding nothing but empty records may be overwritten.
              var existing=ndef.getNdefMessage();
              // A card whose only record is TNF_EMPTY passes; any other record raises
              // IllegalStateException, shown as "card contains data".
              if(existing!=null)for(var record:existing.getRecords())if(record.getTnf()!=NdefRecord.TNF_EMPTY)throw new IllegalStateException();
              local=seed.getBytes(StandardCharsets.UTF_8);
              var message=new NdefMessage(NdefRecord.createMime(MIME,SeedEnvelope.seal(chars,local)));
              // The serialized message must fit the card's maximum NDEF size.
              if(!ndef.isWritable()||message.toByteArray().length>ndef.getMaxSize())throw new IllegalArgumentException();
              // Last stale check before the write; a session cancelled meanwhile writes nothing
              // and sends no event.
              if(current!=generation)return;
              ndef.writeNdefMessage(message);
              // Re-reading and comparing bytes confirms the write.
              var check=ndef.getNdefMessage();
              if(check==null||!Arrays.equals(message.toByteArray(),check.toByteArray()))throw new IllegalArgumentException();
              if(current==generation)WalletExtras.event("written",request,"");
            }else{
              var message=ndef.getNdefMessage();
              // Exactly one record with this MIME type is accepted; any throw from
              // SeedEnvelope.open lands in the generic message.
              if(message==null||message.getRecords().length!=1)throw new IllegalArgumentException();
              var record=message.getRecords()[0];
              if(!MIME.equals(record.toMimeType()))throw new IllegalArgumentException();
              local=SeedEnvelope.open(chars,record.getPayload());
              if(current==generation)WalletExtras.event("restore",request,new String(local,StandardCharsets.UTF_8));
            }
          }catch(Exception error){
            // Failures of a stale session stay silent.
            if(current==generation){
              if(error instanceof IllegalStateException)WalletExtras.message("Karta už obsahuje data. Použij prázdnou kartu.","Card contains data. Use a blank card.","Karte enthält Daten. Leere Karte verwenden.");
              else WalletExtras.message("Zkontroluj heslo, kapacitu a přiložení karty.","Check the passphrase, card capacity and contact.","Passphrase, Kapazität und Kontakt prüfen.");
              WalletExtras.event("end",request,"");
            }
          }finally{
            Arrays.fill(chars,'\0');if(local!=null)Arrays.fill(local,(byte)0);
            // Closes the session on the UI thread without another "end", since this job already
            // sent its final event.
            ui.post(()->{if(current==generation)endCard(a,false);});
          }
        });
      },NfcAdapter.FLAG_READER_NFC_A|NfcAdapter.FLAG_READER_NFC_B|NfcAdapter.FLAG_READER_NFC_F|NfcAdapter.FLAG_READER_NFC_V,null);
      // After 90 seconds a still-current session ends with an "end" event.
      ui.postDelayed(()->{if(current==generation)endCard(a,true);},90_000);
    });
  }
  /**
   * NO_WRAP is used for both encoding and decoding, giving single-line Base64.
   */
  private static int flags(){return Base64.NO_WRAP;}
}
