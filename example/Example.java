/*
 * Runs one privileged action chosen by the first argument and prints it: a card login whose JSON
 * is printed indented by two spaces, or, for any other first argument, an SFS3 export.
 */
import java.security.AccessController;

import utils.privileged.OpenIDLoginVerification;
import utils.privileged.SFS3EncryptedStudMove;

/*
* A caller of the library. Arguments: login PIN, or sfs3 url sid useragent curr_seme submit_ip upload_id
 */
public class Example {

    @SuppressWarnings("removal")
    public static void main(String[] args) {
        if (args[0].equals("login")) {
            System.out.println(AccessController.doPrivileged(new OpenIDLoginVerification(args[1])).toString(2));
        } else {
            System.out.println(AccessController.doPrivileged(new SFS3EncryptedStudMove(args[1], args[2], args[3], args[4], args[5], args[6])));
        }
    }
}
