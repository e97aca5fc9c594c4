/*
 * Restores LoginLogic's UserInfo from a stream of Java serialized objects. It reads one object,
 * stores it in logic.userInfo, then calls init, saveUserInfo and print in that order. An object of
 * another type fails the cast, ClassNotFoundException is rethrown unchecked, and IOException
 * reaches the caller.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;

import app.storage.cipher.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class UserInfoReader extends StreamReader {
    public UserInfoReader(LoginLogic logic) {
        super();
        this.logic = logic;
    }
    @Override
    public void readFrom(InputStream stream) throws IOException {
        try {
            ObjectInputStream objectStream = new ObjectInputStream(stream);
            this.logic.userInfo = (UserInfo)objectStream.readObject();
            this.logic.userInfo.init();
            this.logic.saveUserInfo();
            this.logic.userInfo.print();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public final LoginLogic logic;
}
