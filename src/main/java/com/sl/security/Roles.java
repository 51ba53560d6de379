/*
 * Parses an XML role map from the classpath once and answers which role names belong to a user or
 * to an OAuth group. The constructor files each element child of the root under its tag name, then
 * under its trimmed name attribute, together with the trimmed text of its role elements. The two
 * public lookups choose the tag and delegate to lookup, which returns a fresh list that is empty
 * when nothing matches. getInstance creates the instance lazily under the class lock. A read or
 * parse failure is logged, and only the entries stored before the failure remain.
 */
package com.sl.security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Role mappings read once from roles.xml on the classpath. Each user element is named after its
 * UserType in lower case (oauthuser), each OAuth group element is oauthgroup; both carry a name
 * attribute and hold role elements. Names match exactly.
 */
public final class Roles {
    private static final Logger logger = Logger.getLogger(Roles.class);

    private static final String ROLES_RESOURCE = "/roles.xml";
    private static final String OAUTH_GROUP_ELEMENT = "oauthgroup";

    public enum UserType {
        /**
         * The constant name, lower-cased, is the XML tag that is searched, so OAUTHUSER looks
         * under oauthuser elements.
         */
        OAUTHUSER
    }

    private static Roles instance;

    // Keyed by element name, then by the name attribute.
    private final Map<String, Map<String, List<String>>> rolesByElement = new HashMap<String, Map<String, List<String>>>();

    private Roles() {
        try (InputStream in = Roles.class.getResourceAsStream(ROLES_RESOURCE)) {
            if (in == null) {
                logger.warn("Role configuration " + ROLES_RESOURCE + " not found on the classpath - no roles mapped");
                return;
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList entries = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < entries.getLength(); i++) {
                // Text, comment and whitespace nodes between entries are skipped. Only direct
                // children of the root count as entries.
                if (!(entries.item(i) instanceof Element)) {
                    continue;
                }
                Element entry = (Element) entries.item(i);
                List<String> roles = new ArrayList<String>();
                // getElementsByTagName searches all descendants, so role elements nested deeper
                // inside an entry are collected too.
                NodeList roleNodes = entry.getElementsByTagName("role");
                for (int j = 0; j < roleNodes.getLength(); j++) {
                    roles.add(roleNodes.item(j).getTextContent().trim());
                }
                Map<String, List<String>> byName = rolesByElement.get(entry.getTagName());
                if (byName == null) {
                    byName = new HashMap<String, List<String>>();
                    rolesByElement.put(entry.getTagName(), byName);
                }
                // A second entry with the same tag and name replaces the earlier roles instead of
                // merging with them.
                byName.put(entry.getAttribute("name").trim(), roles);
            }
            logger.info("Role configuration loaded from " + ROLES_RESOURCE);
        } catch (Exception e) {
            logger.error("Failed to read role configuration " + ROLES_RESOURCE, e);
        }
    }

    public static synchronized Roles getInstance() {
        if (instance == null) {
            instance = new Roles();
        }
        return instance;
    }

    public Collection<String> getRolesByUser(UserType userType, String userName) {
        return lookup(userType.name().toLowerCase(), userName);
    }

    public Collection<String> getRolesByOAuthGroup(String group) {
        return lookup(OAUTH_GROUP_ELEMENT, group);
    }

    private Collection<String> lookup(String element, String name) {
        Map<String, List<String>> byName = rolesByElement.get(element);
        // A null name, an unknown tag or an unknown name all lead to an empty result instead of
        // null.
        List<String> roles = byName == null || name == null ? null : byName.get(name);
        // Callers get a copy, so changing the returned list leaves the stored mapping as it was.
        return roles == null ? new ArrayList<String>() : new ArrayList<String>(roles);
    }
}
