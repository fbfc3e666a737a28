import com.brivirex.gpa.commons.LDAPUserFinder;

/**
 * Ejemplo: busca un usuario y muestra el XML de respuesta
 * Uso: java -cp target/classes examples/SearchUser.java <usuario> <ldapURL> <ldapUser> <ldapPassword>
 */
public class SearchUser {

	public static void main(String[] args) {
		System.out.println(LDAPUserFinder.searchUser(args[0], args[1], args[2], args[3]));
	}
}
