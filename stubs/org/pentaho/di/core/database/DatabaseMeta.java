/*
 * Stand-in for Kettle 4's DatabaseMeta: one <connection> of a template, connected through JDBC with the
 * URL built from its fields after variable substitution. No driver is bundled.
 */
package org.pentaho.di.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.pentaho.di.trans.TransMeta;

public class DatabaseMeta {
	private final TransMeta transMeta;
	private final Element connection;
	private final Map<String, String> attributes = new HashMap<String, String>();
	private String sqlServerInstance;

	public DatabaseMeta(TransMeta transMeta, Element connection) {
		this.transMeta = transMeta;
		this.connection = connection;
		Element list = connection.element("attributes");
		if (list != null) {
			for (Element attribute : list.elements("attribute")) {
				attributes.put(attribute.elementText("code"), attribute.elementText("attribute"));
			}
		}
	}

	public String getName() {
		return connection.elementText("name");
	}

	public void setSQLServerInstance(String instanceName) {
		sqlServerInstance = instanceName;
	}

	private String field(String name) {
		return transMeta.environmentSubstitute(connection.elementText(name));
	}

	public String getURL() {
		String type = connection.elementText("type");
		if ("GENERIC".equals(type)) {
			return transMeta.environmentSubstitute(attributes.get("CUSTOM_URL"));
		}
		String url = "//" + field("server") + ":" + field("port") + "/" + field("database");
		if ("MSSQL".equals(type)) {
			boolean named = sqlServerInstance != null && sqlServerInstance.length() > 0;
			return "jdbc:jtds:sqlserver:" + url + (named ? ";instance=" + sqlServerInstance : "");
		}
		// Other types give jdbc:<type>://server:port/database in this stub, whereas Kettle builds
		// each type's URL through that type's own database class.
		return "jdbc:" + type.toLowerCase() + ":" + url;
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(getURL(), field("username"), field("password"));
	}
}
