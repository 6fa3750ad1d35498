package se.zalravia.sonos.api.action;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Builds the SOAP 1.1 body of an action. Each argument becomes one element, in order, with its
 * value XML-escaped, since some values (such as queue metadata) are XML themselves.
 */
public class ActionStringBuilder {

	public String buildAction(Action action) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		sb.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		sb.append("<s:Body>");
		sb.append("<u:").append(action.getAction());
		sb.append(" xmlns:u=\"").append(action.getServiceType()).append("\">");
		for (Argument argument : action.getArguments()) {
			sb.append("<").append(argument.getName()).append(">");
			sb.append(StringEscapeUtils.escapeXml(argument.getValue()));
			sb.append("</").append(argument.getName()).append(">");
		}
		sb.append("</u:").append(action.getAction()).append(">");
		sb.append("</s:Body>");
		sb.append("</s:Envelope>");
		return sb.toString();
	}

}
