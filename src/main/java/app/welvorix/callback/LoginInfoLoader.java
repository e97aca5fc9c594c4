/*
 * Restores login state from a stream. The serialized LoginInfo object is read into
 * LoginLogic.loginInfo, then init, saveLoginInfo and print run in that order, so the saved copy
 * reflects the initialized object.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import app.storage.cipher.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class LoginInfoLoader extends StreamReader {

  public final LoginLogic loginLogic;

  public LoginInfoLoader(LoginLogic loginLogic) {
    this.loginLogic = loginLogic;
  }

  @Override public void readFrom(InputStream is) throws IOException {
    try {
      ObjectInputStream ois = new ObjectInputStream(is);
      loginLogic.loginInfo = (LoginInfo) ois.readObject();
      loginLogic.loginInfo.init();
      loginLogic.saveLoginInfo();
      loginLogic.loginInfo.print();
    } catch (ClassNotFoundException e) {
      // A class that cannot be resolved is rethrown unchecked, because readFrom only declares
      // IOException.
      throw new RuntimeException(e);
    }
  }
}
