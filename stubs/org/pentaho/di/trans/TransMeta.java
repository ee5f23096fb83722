/*
 * Stand-in for Kettle 4's TransMeta: parses a .ktr at once (connections, steps and enabled hops) and holds
 * the variables that replace ${NAME} in connection fields, SQL and table names.
 */
package org.pentaho.di.trans;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;

public class TransMeta {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
	private final List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();
	private final List<Element> steps = new ArrayList<Element>();
	private final List<String[]> hops = new ArrayList<String[]>();
	private final Map<String, String> variables = new HashMap<String, String>();
	private String name;
	private String extendedDescription;
	private boolean feedbackShown;
	private LogLevel logLevel = LogLevel.BASIC;

	public TransMeta(String fileName) throws KettleException {
		if (!KettleEnvironment.isInitialized()) {
			throw new KettleException("Kettle environment is not initialized");
		}
		try {
			Element root = new SAXReader().read(new File(fileName)).getRootElement();
			for (Element connection : root.elements("connection")) {
				databases.add(new DatabaseMeta(this, connection));
			}
			steps.addAll(root.elements("step"));
			Element order = root.element("order");
			for (Element hop : order == null ? new ArrayList<Element>() : order.elements("hop")) {
				// Disabled hops are dropped while reading in this stub; Kettle keeps them in the
				// metadata and only skips them when running.
				if ("Y".equalsIgnoreCase(hop.elementText("enabled"))) {
					hops.add(new String[] { hop.elementText("from"), hop.elementText("to") });
				}
			}
		} catch (DocumentException e) {
			throw new KettleException("Cannot read transformation " + fileName, e);
		}
	}

	/** Replaces each ${NAME} that has a value; unknown names stay as written. */
	public synchronized String environmentSubstitute(String text) {
		if (text == null) {
			return null;
		}
		// Only the ${NAME} form is replaced in this stub; Kettle also replaces %%NAME%%.
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		return m.appendTail(sb).toString();
	}

	/** A null value unsets the variable. */
	public synchronized void setVariable(String name, String value) {
		if (value == null) {
			variables.remove(name);
		} else {
			variables.put(name, value);
		}
	}

	public String[] getDatabaseNames() {
		String[] names = new String[databases.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = databases.get(i).getName();
		}
		return names;
	}

	public DatabaseMeta getDatabase(int i) {
		return databases.get(i);
	}

	public DatabaseMeta findDatabase(String name) {
		for (DatabaseMeta database : databases) {
			if (database.getName().equalsIgnoreCase(name)) {
				return database;
			}
		}
		return null;
	}

	public List<Element> getSteps() {
		return steps;
	}

	/** The enabled hops, each as { from, to }. */
	public List<String[]> getHops() {
		return hops;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExtendedDescription(String extendedDescription) {
		this.extendedDescription = extendedDescription;
	}

	public void setFeedbackShown(boolean feedbackShown) {
		this.feedbackShown = feedbackShown;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
