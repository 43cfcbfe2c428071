package com.melvarex.model;

/**
 * Constants only: screen ids, variable keys and event values for analytics. Values are French and
 * some contain non-ASCII letters such as "é", so the source file encoding must keep them intact
 * for the strings to match exactly.
 */
public class AnalyticsConst {
	
	// Activity tab id
	public static final String ATI_ACCUEIL = "ACCUEIL"; // Home screen (landing page or splashscreen)
	public static final String ATI_SOMMAIRE = "SOMMAIRE"; // Table of content
	public static final String ATI_RUBRIQUE = "RUBRIQUE"; // Browse a section by entering its page
	public static final String ATI_A_PROPOS = "A_PROPOS"; // About page
	public static final String ATI_COMPTE = "COMPTE"; // Ecommerce account page
	public static final String ATI_WEB = "WEB"; // Ecommerce web page
	public static final String ATI_PARAMETRES = "PARAMETRES"; // Settings page
	/**
	 * This is a separate id from ATI_PARAMETRES, so the settings page with consent options is
	 * reported apart from the plain one.
	 */
	public static final String ATI_PARAMETRES_CONSENTEMENT = "PARAMETRES_CONSENTEMENT"; // Settings page (with GDPR consent settings)
	public static final String ATI_MES_EDITIONS = "MES_EDITIONS"; // My editions
	public static final String ATI_RECHERCHE = "RECHERCHE"; // Local search
	public static final String ATI_FICHE_EDITION = "FICHE_EDITION"; // Issue details sheet
	public static final String ATI_CATEGORIE = "CATEGORIE"; // Other type of display of the issue
	public static final String ATI_LISEUSE = "LISEUSE"; // Reader
	public static final String ATI_ARTICLE_RSS = "ARTICLE_RSS"; // RSS article
	public static final String ATI_FLUX_RSS = "FLUX_RSS"; // RSS feed
	public static final String ATI_EXTRAIT = "EXTRAIT"; // Extract
	public static final String ATI_CONNEXION = "CONNEXION"; // Authentication
	public static final String ATI_ABONNEMENTS_STORE = "ABONNEMENTS_STORE"; // Ecommerce subscriptions page
	public static final String ATI_LANDING_PAGE = "LANDING_PAGE"; // Landing page ecommerce
	public static final String ATI_MODE_ARTICLE = "MODE_ARTICLE"; // Reader article mode
	public static final String ATI_FAVORIS = "FAVORIS"; // Bookmarks
	/**
	 * The constant name says MENU_PLUS but the value is just "PLUS"; search for the value, not the
	 * name, when matching reports.
	 */
	public static final String ATI_MENU_PLUS = "PLUS"; // Junk drawer : entry point to ecommerce account screen, and settings page
	
	// Variables names
	public static final String PAGE_NUMBER = "page";// varchar
	public static final String PAGE_DISPLAYED = "page_affichée";
	public static final String NAME = "nom"; // varchar
	public static final String TYPE = "type"; // varchar
	public static final String DURATION = "durée_en_secondes"; // varchar
    public static final String WEB_LINK_OPENED = "lien_web_ouvert"; // pas de valeur
	/**
	 * Keys mix camelCase (productId, articleId, contentId, articleTitre, audioSource) with French
	 * snake_case. Each is sent exactly as written, so renaming a value changes the reported key.
	 */
	public static final String PRODUCT_ID = "productId";
	public static final String ARTICLE_ID = "articleId"; // varchar
	public static final String CONTENT_ID = "contentId"; // varchar

    public static final String CONTEXT = "context";
    public static final String NB_RESULTS = "nb_résultats"; // xx
	public static final String URL = "url"; // https://url
	public static final String KEYWORD = "mot_clé"; // varchar
	public static final String CONTENT_CODE = "code"; // varchar
	public static final String ARTICLE_TITLE = "articleTitre"; // varchar
	/**
	 * Only the three sources listed in the trailing comment are expected as values.
	 */
	public static final String ARTICLE_AUDIO_SOURCE = "audioSource"; // textToSpeech, localCustomMp3, remoteCustomMP3
	public static final String PUSH_ACTIVATION = "état_activation_push"; // activé, désactivé
	public static final String LIBRARY_CONTAIN_ISSUES = "nb_éditions_téléchargées"; // xx

    // Contenu
    public static final String STORE_SUBSCRIPTION = "abonné_store";
    public static final String ISSUE_PURCHASED = "édition_achetée";
    public static final String ISSUE_DELETED = "édition_supprimée";
    public static final String ISSUE_SHARED = "édition_partagée";
    public static final String ISSUE_PAGE_OPENED = "fiche_édition_ouverte"; // pas de valeur
    public static final String REFLOW_ARTICLE_DISPLAYED = "article_reflow_affiché";
    public static final String REFLOW_ARTICLE_SPOKEN = "article_reflow_écouté";
    public static final String INTERSTITIAL_DISPLAYED = "interstitiel_affiché";
    public static final String INTERSTITIAL_CLICKED = "interstitiel_selectionné";
    public static final String EDITOR_SUBSCRIPTION = "abonnement_éditeur"; // varchar
    /**
     * PUSH_ACTIVATED and PUSH_DEACTIVATED are bare words, unlike the prefixed keys around them.
     * Compare them only against these constants.
     */
    public static final String PUSH_ACTIVATED = "activé"; // pas de valeur
    public static final String ISSUE_DOWNLOADED = "édition_téléchargée";
    public static final String READ_ISSUE = "édition_lue";
    public static final String EDITION_AD_DISPLAYED = "interstitiel_liseuse_affiché";
    public static final String EDITION_AD_CLICKED = "interstitiel_liseuse_selectionné";
    public static final String BANNER_CLICKED = "bannière_selectionnée";
    public static final String ENRICHMENT_ACTIVATED = "enrichissement_affiché";
    public static final String PUSH_DEACTIVATED = "desactivé"; // pas de valeur
    public static final String SEARCH_ACTIVATED = "recherche_activée"; // pas de valeur
    public static final String PAGE_BOOKMARK = "favori_ajouté"; // pas de valeur
    public static final String RSS_ARTICLE_DISPLAYED = "article_rss_affiché"; // pas de valeur
    public static final String INTERN_SEARCH = "recherche_interne_edition"; // pas de valeur
    public static final String GLOBAL_SEARCH = "recherche_global"; // pas de valeur
    public static final String ASSOCIATED_APP_OPENED = "application_associée_ouverte"; // pas de valeur

	public static final String SUBSCRIBER_CONNECTED = "connecté";
	public static final String SUBSCRIBER_DISCONNECTED = "déconnecté";

	// Landing page variables
	public static final String STORE_SUBSCRIPTIONS_DISPLAYED = "offres_abonnements_affichées";
	/**
	 * STORE_SUBSCRIPTION_PURCHASED, STORE_SUBSCRIBER and STORE_SUBSCRIPTION ("abonné_store") are
	 * three distinct strings; picking the wrong one records a different event.
	 */
	public static final String STORE_SUBSCRIPTION_PURCHASED = "abonnement_souscrit";
	public static final String STORE_SUBSCRIBER = "abonné";
	public static final String STORE_NON_SUBSCRIBER = "non_abonné";

}
