/*
 * Checks a user's login, password and machine MAC against a remote service over HTTP and keeps
 * checking them while the program runs. The constructor stores the login as given and SHA-1 hex
 * digests of the password and MAC in static fields, which authenticate and reauthenticate then
 * send through requestAuth. Both parse the JSON reply, unscramble the returned key with swapHalves
 * and compare its 40-character fields with locally computed hashes. authenticate opens the viewer
 * on a match, or downloads and runs an installer for error 105, while reauthenticate, run every 15
 * seconds by startRefresh, ends the process after an alert on a mismatch, a malformed key, an
 * error reply or unparsable JSON.
 */
package cynebex;

import cynebex.gui.CyneBex;

import app.credentials.Credentials;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import javax.xml.bind.DatatypeConverter;

import org.controlsfx.dialog.ProgressDialog;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Authenticator {
    /**
     * Never read or written by the authentication methods; it only changes through setValid.
     */
    private boolean valid;
    /**
     * Static, so these three values are shared by every instance, and constructing a new
     * Authenticator from Credentials overwrites them for all of them.
     */
    private static String login;
    private static String password;
    private static String mac;
    /**
     * Holds the periodic job from the latest startRefresh call, so a caller can cancel it later.
     */
    protected ScheduledFuture<?> refreshTask;
    
    public Authenticator(){}
            
    /**
     * The password and MAC are stored as 40-character SHA-1 hex digests, while the login stays in
     * plain text.
     */
    public Authenticator(Credentials credentials)
    {
        login = credentials.getLogin();
        password = sha1Hex(credentials.getPassword());
        mac = sha1Hex(credentials.getMac());
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }
    
    public String getLogin() {
        return login;
    }

    public void setLogin(String newLogin) {
        this.login = newLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String senha) {
        this.password = senha;
    }
    
    public String getMac() {
        return mac;
    }

    public void setMac(String newMac) {
        this.mac = newMac;
    }

    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes, always 40 characters on success. On
     * failure it schedules an alert and returns an empty string, which then fails every comparison
     * against a server key.
     */
    private static String sha1Hex(String string) {
        String sha1 = "";
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(string.getBytes("UTF-8"));
            // The digest is 20 bytes and toHex turns each one into two characters, giving the
            // 40-character field width used in the key checks.
            sha1 = toHex(crypt.digest());
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException ex)
        {
            Platform.runLater(() -> CyneBex.showAlert("Erro 501", "Erro 501", ex.getMessage(), Alert.AlertType.ERROR));
        }
        return sha1;
    }
 
    /**
     * Each byte is formatted with %02x, which prints a Byte as its unsigned value, so 0xF3 gives
     * "f3" and 0x05 gives "05".
     */
    private static String toHex(byte[] hash)
    {
        String result = null;
        try
        {
          try (Formatter formatter = new Formatter()) {
              for (byte b : hash)
                  formatter.format("%02x", b);
              result = formatter.toString();
          }
        }
        catch(Exception ex)
        {
          Platform.runLater(() -> CyneBex.showAlert("Erro 502", "Erro 502", ex.getMessage(), Alert.AlertType.ERROR));
        }
        return result;
    }

    // Swaps every second character of the first half with its counterpart in the second half.
    public static String swapHalves(String text) {
        char[] chars = text.toCharArray();
        // Only even indexes in the first half move. For "abcdefgh" the half is 4, so 0 swaps with
        // 4 and 2 swaps with 6, giving "ebgdafch". Applying it again to a string of the same
        // length restores the original. With an odd length the last character never moves.
        for (int i = 0; i < chars.length / 2; i += 2) {
            char temp = chars[i];
            chars[i] = chars[i + chars.length / 2];
            chars[i + chars.length / 2] = temp;
        }
        return new String(chars);
    }
    
    /**
     * Returns the last line of the response body, or an empty string if the connection fails after
     * an alert has been scheduled. The login and password parameters shadow the static fields of
     * the same names.
     */
    public String requestAuth(String login, String senha, String mac, boolean re)
    {
        BufferedReader reader = null;
        String result = "";
        try {
            String inputLine;
            Encryptor encryptor = new Encryptor();
            // Read from the jar manifest, so it can be null when the class is not loaded from a
            // packaged jar.
            String version = this.getClass().getPackage().getImplementationVersion();
            // Each value is encrypted and then encoded separately before being joined into a
            // form-encoded body under the keys p1 to p4.
            String urlParameters  = "p1="+Encryptor.encode(encryptor.encrypt(login))+"&p2="+Encryptor.encode(encryptor.encrypt(senha))+"&p3="+Encryptor.encode(encryptor.encrypt(mac))+"&p4="+Encryptor.encode(encryptor.encrypt(version));
            URL url;
            // The flag only selects which endpoint receives the request; the parameters are the
            // same for both.
            if(re){
                url = new URL("http://auth-server.example/ajax/angle-view/re-authenticate/");
            }
            else {
                url = new URL("http://auth-server.example/ajax/angle-view/authenticate/");
            }
            URLConnection conn = url.openConnection();
            conn.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");;
            // Output must be enabled before getOutputStream, so that the parameters are sent as a
            // POST body.
            conn.setDoOutput(true);
            try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
                writer.write(urlParameters);
                writer.flush();
                // The response is read only after the body has been written and flushed, because
                // getInputStream completes the request.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Each line overwrites the previous one, so a reply spread over several lines
                // keeps only its final line, which is expected to hold the whole JSON object.
                while ((inputLine = reader.readLine()) != null) {
                    result = inputLine;
                }
            }
            catch(Exception ex)
            {
                Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 200", "Não foi possível se conectar com o servidor! Tente novamente mais tarde.", Alert.AlertType.ERROR));
            }
            finally{
                // The writer is closed by try-with-resources, but the reader is opened inside that
                // block and needs its own close here.
                if(reader != null)
                    reader.close();
            }
        }
        catch(MalformedURLException ex)
        {
            Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 201", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
        }
        catch(IOException ex)
        {
            Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 202", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
        }
        catch (Exception ex){
            Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 203", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
        }
        
        return result;
    }
    
    /**
     * Runs reauthenticate at once and then every 15 seconds on a new single-thread pool each time
     * this is called. Calling it twice leaves two schedules running, and refreshTask refers only
     * to the second.
     */
    public void startRefresh()
    {
        final ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
        refreshTask = ses.scheduleAtFixedRate(() -> {
            try
            {
                reauthenticate();
            }
            catch(Exception ex){}
        }, 0, 15, TimeUnit.SECONDS);
    }
    
    /**
     * Succeeds silently when the key matches. Every failure it handles ends the process after the
     * user sees the alert.
     */
    public void reauthenticate()
    {
        try
        {
            String jsonKey = requestAuth(login, password, mac, true);
            
            JSONParser parser = new JSONParser();
            // The cast assumes a JSON object at the top level; a bare array or value throws
            // ClassCastException, which leaves this method and is then swallowed by startRefresh.
            JSONObject jsonObject = (JSONObject) parser.parse(jsonKey);

            String encodedKey = (String) jsonObject.get("key");
            if(encodedKey != null)
            {
                // Decodes the Base64 text and builds the string with the platform default charset,
                // so the length check below counts characters rather than bytes.
                String decodedKey = new String(DatatypeConverter.parseBase64Binary(encodedKey));
                // A valid key is 160 characters long: three 40-character hash fields plus 40
                // trailing characters that no check reads.
                if(decodedKey.length() != 160)
                {
                    Platform.runLater(() -> {
                        CyneBex.showAlert("Erro ao Autenticar", "Erro 102", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR);
                        // The exit runs inside the runLater block after the alert call, so the
                        // message is shown before the process ends.
                        System.exit(0);
                    });
                }
                else
                {
                    // The key carries the login, password and MAC hashes, 40 characters each.
                    String key = Authenticator.swapHalves(decodedKey);
                    String rLogin = key.substring(0, 40);
                    String rSenha = key.substring(40, 80);
                    String rMac = key.substring(80, 120);

                    // The login is hashed here and the password is compared as already stored. The
                    // stored MAC digest is hashed a second time, so the third field must equal
                    // SHA-1 of the MAC's hex digest.
                    if(!rLogin.equals(sha1Hex(login)) || !rSenha.equals(password) || !rMac.equals(sha1Hex(mac)))
                    {
                        Platform.runLater(() -> {
                            CyneBex.showAlert("Erro ao Autenticar", "Erro 101", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR);
                            System.exit(0);
                        });
                    }
                }
            }
            else {
                // json-simple parses JSON integers as Long, so this cast matches a numeric error
                // field.
                Long error = (Long) jsonObject.get("error");
                if(error != null){
                    String message = (String) jsonObject.get("message");
                    Platform.runLater(() -> {
                        CyneBex.showAlert("Ocorreu um Erro", null, message, Alert.AlertType.ERROR);
                        System.exit(0);
                    });
                }
                else {
                    Platform.runLater(() -> {
                        CyneBex.showAlert("Erro ao Autenticar", "Erro 103", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR);
                        System.exit(0);
                    });
                }
            }

        }
        catch(ParseException ex)
        {
            Platform.runLater(() -> {
                CyneBex.showAlert("Erro ao Autenticar", "Erro 300", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR);
                System.exit(0);
            });
        }
    }
    
    /**
     * Uses the same reply checks as reauthenticate but never exits on failure, so the user can try
     * again. It opens the viewer through the given app only when all three fields match.
     */
    public void authenticate(CyneBex app)
    {
        try
        {
            String jsonKey = requestAuth(login, password, mac, false);
            
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(jsonKey);

            String encodedKey = (String) jsonObject.get("key");
            if(encodedKey != null)
            {
                String decodedKey = new String(DatatypeConverter.parseBase64Binary(encodedKey));
                if(decodedKey.length() != 160)
                {
                    Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 102+", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
                }
                else
                {
                    // The key carries the login, password and MAC hashes, 40 characters each.
                    String key = Authenticator.swapHalves(decodedKey);
                    String rLogin = key.substring(0, 40);
                    String rSenha = key.substring(40, 80);
                    String rMac = key.substring(80, 120);

                    if(!rLogin.equals(sha1Hex(login)) || !rSenha.equals(password) || !rMac.equals(sha1Hex(mac)))
                    {
                        Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 101+", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
                    }
                    else {
                        // showViewer is called on the JavaFX thread because this method may run on
                        // a worker thread.
                        Platform.runLater(() -> app.showViewer());
                    }
                }
            }
            else {
                Long error = (Long) jsonObject.get("error");
                if(error != null){
                    String message = (String) jsonObject.get("message");
                    // Error 105 means the reply carries a download base url and a file name, and
                    // starts the update flow instead of a login error.
                    if(error == 105){
                        String url = (String) jsonObject.get("url");
                        String file = (String) jsonObject.get("file");
                        Platform.runLater(() -> {
                            try
                            {
                                // The full address is the url and file values joined without a
                                // separator, so url must end where the file name begins.
                                Download download = new Download(new URL(url+file));
                                Task<Object> worker = new Task<Object>() {
                                    @Override
                                    protected Object call() throws Exception {
                                        // Polls the download every 500 ms while it is still in
                                        // progress, and publishes the integer percentage as both
                                        // the progress value and the message text.
                                        while (download.getState() == Download.STATE_DOWNLOADING) {
                                            updateProgress((int)download.getProgress(), 100);
                                            updateMessage("Progresso: " + (int)download.getProgress() + "%");
                                            Thread.sleep(500);
                                        }
                                        if(download.getState() == Download.STATE_COMPLETE)
                                        {
                                            boolean erro = false;
                                            try {
                                                // Runs the downloaded file name as a command
                                                // relative to the working directory, which is also
                                                // the folder shown to the user if the launch fails.
                                                Runtime.getRuntime().exec(file);
                                            } catch(Exception ex)
                                            {
                                                erro = true;
                                                // On a launch failure the user is told where the
                                                // installer is and the folder is opened before the
                                                // process ends, so the exit waits for this block on
                                                // the JavaFX thread.
                                                Platform.runLater(() -> {
                                                    String workingDir = System.getProperty("user.dir");
                                                    CyneBex.showAlert("Erro ao executar instalador", "Erro ao executar instalador", "Não foi possível executar o instalador da nova versão do PBRViewer! Execute manualmente em: " + workingDir + "/" + file, Alert.AlertType.INFORMATION);
                                                    try {
                                                        Desktop.getDesktop().open(new File(workingDir));
                                                    } catch (IOException ex1) {}
                                                    System.exit(0);
                                                });
                                            }
                                            // After a successful launch the process ends at once
                                            // so the installer can replace the running program.
                                            if(!erro)
                                                System.exit(0);
                                        }
                                        else
                                            Platform.runLater(() -> CyneBex.showAlert(Download.statusNames[download.getState()], Download.statusNames[download.getState()], "Não foi possível concluir o download da nova versão do PBRViewer! Baixe manualmente pelo site.", Alert.AlertType.INFORMATION));
                                        return null;
                                    }
                                };

                                // The dialog is bound to the worker's progress and message, which
                                // the call method updates.
                                ProgressDialog dlg = new ProgressDialog(worker);
                                ButtonType cancelButtonType = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
                                dlg.getDialogPane().getButtonTypes().add(cancelButtonType);

                                // Closing the dialog cancels the download, which ends the polling
                                // loop and leads to the incomplete-download alert.
                                dlg.setOnCloseRequest(event -> {
                                    download.cancel();
                                });
                                dlg.setHeaderText("Atualizando PBRViewer");
                                dlg.setTitle("Atualizando PBRViewer");
                                
                                // Application-modal so the rest of the program cannot be used
                                // while the update runs.
                                dlg.initModality(Modality.APPLICATION_MODAL);
                                Thread th = new Thread(worker);
                                // A daemon thread does not keep the JVM alive if the program exits
                                // before the download finishes.
                                th.setDaemon(true);
                                th.start();
                            }
                            catch (MalformedURLException ex)
                            {
                                Platform.runLater(() -> CyneBex.showAlert("Erro ao Baixar Nova Versão", "Erro 301+", "Não foi possível baixar a nova versão do sistema!", Alert.AlertType.ERROR));
                            }
                        });
                    }
                    else {
                        Platform.runLater(() -> CyneBex.showAlert("Erro ao Logar", "Erro ao Logar", message, Alert.AlertType.ERROR));
                    }
                }
                else {
                    // Neither a key nor an error field was present in the reply.
                    Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 103+", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
                }
            }

        }
        catch(ParseException ex)
        {
            // Also reached when requestAuth returned an empty string after a connection failure,
            // so a second alert can follow its own.
            Platform.runLater(() -> CyneBex.showAlert("Erro ao Autenticar", "Erro 300+", "Não foi possível realizar a autenticação!", Alert.AlertType.ERROR));
        }
    }
    
}
