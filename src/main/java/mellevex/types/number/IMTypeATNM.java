package mellevex.types.number;

/**
 * The ATNM column numbers an object's attachment type: 0 none, 1 secondary capture, 2 PDF.
 */
public class IMTypeATNM {
	public static String isAttachmentClause() {
		return "(ATNM<>0)";
	}

	public static String isSCAttachmentClause() {
		return "(ATNM=1)";
	}

	public static String isPDFAttachmentClause() {
		return "(ATNM=2)";
	}
}
