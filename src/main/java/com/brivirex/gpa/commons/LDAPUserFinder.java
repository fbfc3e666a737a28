/*
 * Looks up one directory user by account name over LDAP and returns the outcome as an XML string
 * whose ldap root holds a result and a user element. searchUser opens a simple-bind context, runs
 * a subtree search through getUserInfo and closes the context in a finally block; any exception
 * becomes a result of 0 with an empty user. Attribute values are kept only if isValidXML can parse
 * them inside a wrapper element, and that check reuses one DocumentBuilder held in static fields,
 * which is why it is synchronized. main only exercises that validation with sample strings.
 */
package com.brivirex.gpa.commons;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class LDAPUserFinder {

	static Document docBase;
	/**
	 * Parser factory and builder are created by the first isValidXML call and reused afterwards,
	 * under that method's lock.
	 */
	static DocumentBuilderFactory dbFactory;
	static DocumentBuilder dBuilder;



	/**
	 * Busca un usuario en LDAP y devuelve su descripcion en XML
	 * @param userId
	 * @param ldapURL
	 * @param ldapUser
	 * @param ldapPassword
	 * @return XML con el resultado de la busqueda
	 */

	public static String searchUser(String userId, String ldapURL, String ldapUser, String ldapPassword) {

		System.out.println(new Date() + "[GPACommonUtils::LDAPUserFinder] " + userId);
		
		StringBuffer buffer = new StringBuffer();

		try {


			SearchControls searchControls = getSearchControls();

			LdapContext ldapContext = LDAPUserFinder.getLdapContext(ldapURL, ldapUser, ldapPassword);

			// The finally closes the context even when the search throws, and the exception still
			// reaches the outer catch.
			try {
				buffer.append(LDAPUserFinder.getUserInfo(userId, ldapContext, searchControls));
			} finally {
				ldapContext.close();
			}

		} catch (Exception e) {

			// A message that would not parse inside a wrapper element, or a null message, is
			// replaced by a fixed text; in both branches the user id is escaped, so user jdoe
			// gives code='000-jdoe'.
			if (LDAPUserFinder.isValidXML(e.getMessage())) {

				buffer.append("<ldap>"
						+ "<result code='000-" + escapeXml(userId) + "' message='" + escapeXml(e.getMessage()) + "'" + ">0</result>"
								+ "<user/>"
								+ "</ldap>");
			}
			else {
		        buffer.append("<ldap>"
		                + "<result code='000-" + escapeXml(userId) + "' message='LDAP ACCESS FAILED'"
		                + ">0</result>"
		                + "<user/>"
		                + "</ldap>");

			}

			System.err.println("LDAP:[" + userId + "]:  Operation FAILED");
			e.printStackTrace();
		}

		System.out.println(new Date() + "[GPACommonUtils::LDAPUserFinder RESPONSE] " + buffer.toString());
		
		return buffer.toString();
	}


	/**
	 * Devuelve el parametro precedido de "[Echo]"
	 * @param demo
	 * @return
	 */	
	public static String echo(String demo) {
		return "[Echo]" + demo;
	}


	/**
	 * Prueba la validacion XML con varios datos
	 * @param args
	 */
	public static void main(String[] args) {


		System.out.println(new Date() + "[LDAPUserFinder] " + new Date());
		String data = "12";
		// "12" wraps to <root>12</root> and parses, so this prints true; "<data>" below fails
		// because its element is never closed.
		System.out.println(data + "-Valid?" + LDAPUserFinder.isValidXML(data));

		data = "<data></data>";
		System.out.println(data + "-Valid?" + LDAPUserFinder.isValidXML(data));
	
		data = "<data>";
		System.out.println(data + "-Valid?" + LDAPUserFinder.isValidXML(data));

		data = "A";
		System.out.println(data + "-Valid?" + LDAPUserFinder.isValidXML(data));

		data = "@3333<";
		System.out.println(data + "-Valid?" + LDAPUserFinder.isValidXML(data));
	}



	/**
	 * Busca y describe un usuario en LDAP
	 * @param user
	 * @param ctx
	 * @param searchControls
	 * @return Descripcion del usuario buscado
	 */
	private static String getUserInfo(String user, LdapContext ctx, SearchControls searchControls) throws Exception {

		System.out.println("searching <" + user + ">");
		StringBuffer data = new StringBuffer();
		try {
			data.append("<ldap>");
			// El usuario se pasa como argumento del filtro para que se escape
			NamingEnumeration<SearchResult> answer = ctx.search("DC=acme,DC=example", "sAMAccountName={0}", new Object[] { user }, searchControls);
			// Only the first match is used; any further results are ignored.
			if (answer.hasMore()) {
				Attributes attrs = answer.next().getAttributes();	

				data.append("<result>1</result><user>");
				NamingEnumeration ne = attrs.getAll();

				while (ne.hasMore()) {
					Attribute attrData = (Attribute) ne.next();

					System.out.println(attrData.getClass() + "  - ID: " + attrData.getID());

					// ADHOC > Solucion al problema de atributos incompatibles con XML
						if(
							(!"objectGUID".equals(attrData.getID()))
							&&
							(!"objectSid".equals(attrData.getID()))
							&&
							(!"msExchMailboxGuid".equals(attrData.getID()))
							&&
							(!"msExchMailboxSecurityDescriptor".equals(attrData.getID()))
							&&
							(!"msRTCSIP-UserRoutingGroupId".equals(attrData.getID()))
							&&
							(!"userCertificate".equals(attrData.getID()))
							&&
							(!"protocolSettings".equals(attrData.getID()))
						){
							// A multi-valued attribute emits one atributo element per value, all
							// with the same id.
							NamingEnumeration values = attrData.getAll();
							while (values.hasMore()) {
								Object value = values.next();
								// Values go in unescaped, so only values that parse as XML content
								// are kept; a value such as a<b is logged and dropped.
								if(isValidXML(value)){
									data.append("<atributo id='" + attrData.getID() + "'>" + value + "</atributo>");
								}
								else{
									System.out.println("***** [LDAP::" + user + "] ATTR Inválido: " + attrData.getID() + "\n" + value);
								}
							}
						}

				}

				data.append("</user>");
			}
			else {
				// Not-found returns normally with code 001 and result 0, so callers get a regular
				// response instead of an exception.
				data.append("<result code='001' message='Usuario *" + escapeXml(user) + "* no encontrado'" + ">0</result><user/>");
				System.err.println("user *" + user + "* not found.");
			}
			answer.close();
			data.append("</ldap>");
		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown so searchUser builds the 000 error response; the partly built buffer is
			// discarded.
			throw ex;
		}
		return data.toString();
	}


	/**
	 * @param value
	 * @return Texto con los caracteres especiales de XML codificados
	 */
	private static String escapeXml(String value) {
		// String.valueOf turns null into the text null; & is replaced first so the entities added
		// afterwards are not escaped twice, e.g. a<b becomes a&lt;b.
		return String.valueOf(value)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}


	/**
	 * @param dataObject
	 * @return Valido si el dato, envuelto en un elemento root, es XML bien formado
	 */
	private static synchronized boolean isValidXML(Object dataObject) {
		
		boolean result = false;
		
		if (dataObject != null) {

			// The wrapper lets plain text or several sibling elements count as well-formed, since
			// a document needs exactly one root.
			String data = "<root>" + dataObject.toString() + "</root>";
			
			if (LDAPUserFinder.dBuilder == null) {
				try {
					LDAPUserFinder.dbFactory = DocumentBuilderFactory.newInstance();
					LDAPUserFinder.dBuilder = LDAPUserFinder.dbFactory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}

			InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
			try {
				// Parse errors are caught and logged, leaving result false; if builder creation
				// failed, dBuilder stays null and the resulting exception is caught here too.
				LDAPUserFinder.dBuilder.parse(is);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return result;
	}



	/**
	 * Abre la conexion LDAP con autenticacion simple
	 * @return
	 */
	private static LdapContext getLdapContext(String ldapURL, String ldapUser, String ldapPassword) throws Exception {
		LdapContext ctx = null;

		System.out.println(new Date() + " GPA [getLdapContext <" + ldapURL + ">" + "<" + ldapUser + ">" + "<****>" + " ] ");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Simple bind sends the principal and password as given to the server.
		env.put(Context.SECURITY_AUTHENTICATION, "Simple");
		env.put(Context.SECURITY_PRINCIPAL, ldapUser);
		env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
		env.put(Context.PROVIDER_URL, ldapURL);
		// Referrals returned by the server are followed automatically rather than raised as
		// exceptions.
		env.put(Context.REFERRAL, "follow");

		ctx = new InitialLdapContext(env, null);
		System.out.println("LDAP Connection: COMPLETE");

		return ctx;
	}


	/**
	 * Devuelve la forma de busqueda
	 * @return
	 */
	private static SearchControls getSearchControls() {
		SearchControls cons = new SearchControls();
		// Subtree scope searches the base entry and every entry below it; no attribute list is
		// set, so the server returns all attributes it allows.
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] attrIDs = {};
		return cons;
	}




}
