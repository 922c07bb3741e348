/*
 * Supplies a Typeface for a font family name, from one of three sources: the bundled roboto.ttf
 * asset, files saved earlier under files/fonts, or a fresh download. A download fetches a
 * stylesheet for the family, takes the first .ttf URL found in it and saves the font file. A
 * single instance is created lazily, and its constructor starts a FontLoadTask that loads every
 * saved file into typefaceCache in the background. getTypeface blocks until that task clears
 * loadTask. registerListener lets a caller receive the cache in a callback instead of waiting.
 * Call getTypeface off the main thread: it can wait on onPostExecute, which runs on the main
 * thread, and it opens network streams.
 */
package com.telvitec.rube.book;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.telvitec.rube.Logger;
import com.telvitec.rube.util.IoUtils;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontManager {

    /** Base URL of the stylesheet service; a run or test may point it at a stand-in. */
    public static String cssUrl = "https://fonts.googleapis.com/css";

    private static FontManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Only the first call's context is used, to build the instance; later contexts are ignored.
     */
    public static FontManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new FontManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Family names the app offers. getTypeface does not check a requested name against this list.
     */
    public final String[] fontNames = new String[]{
            "Roboto", "Open Sans", "Lato", "Oswald", "Slabo 27px", "Roboto Condensed", "Source Sans Pro",
            "PT Sans", "Lora", "Droid Sans", "Raleway", "Montserrat", "Ubuntu", "Roboto Slab", "Droid Serif",
            "Merriweather", "PT Sans Narrow", "Arimo", "Noto Sans", "Titillium Web", "Bitter", "Indie Flower",
            "PT Serif", "Yanone Kaffeesatz", "Oxygen", "Cabin", "Playfair Display", "Lobster", "Dosis",
            "Fjalla One", "Arvo", "Vollkorn", "Hind", "Poiret One", "Noto Serif", "Bree Serif", "Abel", "Muli",
            "Inconsolata", "Francois One", "Nunito", "Ubuntu Condensed", "Signika", "Play", "Archivo Narrow",
            "Cuprum", "Josefin Sans", "Merriweather Sans", "Shadows Into Light", "Libre Baskerville", "Alegreya",
            "Maven Pro", "Anton", "Pacifico", "Rokkitt", "Asap", "Exo 2", "Quicksand", "Orbitron", "Karla", "Fira Sans",
            "Monda", "Varela Round", "Crimson Text", "Questrial", "PT Sans Caption", "Crete Round", "Exo",
            "Architects Daughter", "Dancing Script", "Pathway Gothic One", "Abril Fatface", "Noticia Text",
            "EB Garamond", "Patua One", "Armata", "Gudea", "Ropa Sans", "Chewy", "Pontano Sans", "Gloria Hallelujah",
            "News Cycle", "Sigmar One", "Josefin Slab", "Kaushan Script", "Alfa Slab One", "Istok Web",
            "Archivo Black", "Source Code Pro", "Sanchez", "Quattrocento Sans", "Bangers", "BenchNine", "Amatic SC",
            "Old Standard TT", "Ruda", "Courgette", "Cabin Condensed", "Coming Soon", "Fredoka One", "Passion One",
            "Lobster Two", "Covered By Your Grace", "Playball", "Pinyon Script", "Righteous", "Tinos", "Cantarell",
            "Cinzel", "Hammersmith One", "Comfortaa", "Philosopher", "Varela", "Sintony", "Rock Salt",
            "Shadows Into Light Two", "Kreon", "Economica", "Cardo", "Changa One", "Satisfy", "ABeeZee", "Squada One",
            "Nobile", "Permanent Marker", "Bevan", "Gentium Book Basic", "Droid Sans Mono", "Antic Slab", "Jura",
            "Handlee", "Source Serif Pro", "Paytone One", "Amaranth", "Cookie", "Tangerine", "Russo One", "Quattrocento",
            "Scada", "Molengo", "Lusitana", "Waiting for the Sunrise", "Playfair Display SC", "Vidaloka",
            "Signika Negative", "Didact Gothic", "Actor", "Fontdiner Swanky", "Special Elite", "Great Vibes", "Marvel",
            "Enriqueta", "Luckiest Guy", "Racing Sans One", "Marck Script", "Domine", "Alegreya Sans", "Patrick Hand",
            "Audiowide", "Glegoo", "Neuton", "Amiri", "Michroma", "Sorts Mill Goudy", "Carrois Gothic", "Volkhov",
            "Chivo", "Viga", "Voltaire", "Days One", "Damion", "Calligraffitti", "Bad Script", "Basic", "Rambla",
            "Allerta", "Cantata One", "Bubblegum Sans", "Fugaz One", "Homenaje", "Cinzel Decorative", "Limelight",
            "Copse", "Niconne", "Ultra", "Jockey One", "Magra", "Homemade Apple", "Nothing You Could Do", "Fauna One",
            "Julius Sans One", "Walter Turncoat", "Syncopate", "Oleo Script", "Alice", "Doppio One", "Acme",
            "Montserrat Alternates", "Coda", "Nixie One", "Goudy Bookletter 1911", "Berkshire Swash", "Share",
            "Crafty Girls", "Cutive", "Reenie Beanie", "Electrolize", "Cherry Cream Soda", "Kameron", "Marmelad",
            "Aldrich", "Alegreya Sans SC", "Rosario", "Inder", "Overlock", "PT Serif Caption", "Carme", "Advent Pro",
            "Gentium Basic", "Telex", "Just Another Hand", "Arapey", "Boogaloo", "Coustard", "Sacramento",
            "Ubuntu Mono", "Arbutus Slab", "Adamina", "Rancho", "Gochi Hand", "Neucha", "Gruppo", "Black Ops One",
            "Alex Brush", "Fredericka the Great", "Prata", "Trocchi", "Rochester", "Radley", "Rajdhani", "Aclonica",
            "Allura", "Mako", "Six Caps", "Cabin Sketch", "Average", "Allerta Stencil", "Alef", "Puritan", "Spinnaker",
            "Ceviche One", "Schoolbell", "Antic", "Freckle Face", "Unkempt", "Oranienbaum", "Unica One", "Sansita One",
            "Yellowtail", "Contrail One", "Marcellus SC", "Metrophobic", "Duru Sans", "Port Lligat Slab",
            "Average Sans", "Belleza", "IM Fell English", "Frijole", "Parisienne", "Euphoria Script", "Slackey",
            "Alegreya SC", "Cousine", "Marcellus", "Capriola", "Grand Hotel", "Alike", "Lustria", "Qwigley",
            "Headland One", "Candal", "Poly", "Caudex", "Allan", "Forum", "Petit Formal Script", "Tenor Sans", "Anaheim",
            "Fanwood Text", "Judson", "Tauri", "Orienta", "Lateef", "Yeseva One", "The Girl Next Door", "Megrim",
            "Convergence", "Leckerli One", "Ek Mukta", "Chelsea Market", "Lilita One", "Imprima", "PT Mono", "Yesteryear",
            "Carter One", "Just Me Again Down Here", "Voces", "Love Ya Like A Sister", "Ovo", "Shanti", "Lemon",
            "Crushed", "Corben", "Denk One", "Londrina Solid", "Lily Script One", "Salsa", "Unna", "Patrick Hand SC",
            "Brawler", "Give You Glory", "Merienda One", "Gilda Display", "Delius", "Quantico", "Fenix", "Kalam",
            "Kelly Slab", "Andika", "Gravitas One", "Strait", "Pompiere", "Belgrano", "Montez", "Sue Ellen Francisco",
            "Mr De Haviland", "IM Fell DW Pica", "Rufina", "Paprika", "Graduate", "Averia Sans Libre", "La Belle Aurore",
            "Kotta One", "Lekton", "Nova Square", "Simonetta", "Bentham", "Wire One", "Annie Use Your Telescope",
            "Loved by the King", "Rye", "UnifrakturMaguntia", "Baumans", "Shojumaru", "Italianno", "Merienda",
            "Mystery Quest", "Norican", "Skranji", "Press Start 2P", "Timmana", "Quando", "Iceland", "Tienne", "Kranky",
            "Oregano", "Monoton", "Fjord One", "Oleo Script Swash Caps", "Over the Rainbow", "Clicker Script",
            "Anonymous Pro", "Seaweed Script", "Mr Dafoe", "IM Fell French Canon", "Share Tech", "Italiana", "Stalemate",
            "Uncial Antiqua", "Stardos Stencil", "Happy Monkey", "Englebert", "Carrois Gothic SC", "Podkova", "Aladin",
            "Short Stack", "Titan One", "Halant", "Roboto Mono", "Khula", "Expletus Sans", "Prosto One", "Geo", "Andada",
            "Metamorphous", "Federo", "Delius Swash Caps", "Gafata", "Kristi", "Codystar", "Khand", "Concert One",
            "Mountains of Christmas", "Arizonia", "Knewave", "Nova Mono", "Cantora One", "Meddon", "VT323",
            "Trade Winds", "Oldenburg", "Londrina Outline", "Bowlby One SC", "Junge", "Averia Gruesa Libre",
            "Rationale", "Sniglet", "Vibur", "Chau Philomene One", "Buenard", "Vast Shadow", "Numans", "Herr Von Muellerhoff",
            "Mate SC", "Cedarville Cursive", "Cambo", "Raleway Dots", "Ledger", "Bilbo Swash Caps", "IM Fell English SC",
            "Holtwood One SC", "Kavoon", "Mouse Memoirs", "Dorsa", "Amarante", "IM Fell Double Pica",
            "Dawning of a New Day", "IM Fell DW Pica SC", "Sofia", "Sancreek", "Gabriela", "Medula One", "Kite One",
            "Engagement", "Life Savers", "Creepster", "Tulpen One", "Esteban", "Zeyada", "Amethysta", "Redressed",
            "Cutive Mono", "Teko", "Ruslan Display", "Maiden Orange", "Slabo 13px", "Cherry Swash", "Finger Paint",
            "Oxygen Mono", "Mate", "Flamenco", "Jacques Francois", "Poller One", "Snowburst One", "Overlock SC", "Artifika",
            "IM Fell Great Primer SC", "Fresca", "Sunshiney", "Rosarivo", "Miltonian Tattoo", "Nova Round", "Wallpoet",
            "Donegal One", "Inika", "Bowlby One", "Averia Serif Libre", "Rouge Script", "Stint Ultra Condensed",
            "Ramabhadra", "Delius Unicase", "Henny Penny", "Aguafina Script", "Share Tech Mono", "Sonsie One",
            "Nosifer", "Condiment", "Balthazar", "Snippet", "Linden Hill", "Scheherazade", "MedievalSharp",
            "IM Fell French Canon SC", "Ribeye", "Habibi", "Quintessential", "Text Me One", "Ribeye Marrow",
            "Swanky and Moo Moo", "Port Lligat Sans", "McLaren", "Stint Ultra Expanded", "Cagliostro", "Milonga",
            "Mandali", "IM Fell Great Primer", "Averia Libre", "Sail", "Stoke", "Fira Mono", "Bigshot One", "Keania One",
            "Kenia", "Monofett", "Prociono", "Offside", "Wellfleet", "Bilbo", "Nova Slim", "Mallanna", "Alike Angular",
            "Ruluko", "Astloch", "Dynalight", "Fondamento", "Julee", "Galindo", "Cambay", "Atomic Age", "Sarina",
            "Krona One", "League Script", "Della Respira", "Asul", "Irish Grover", "IM Fell Double Pica SC", "Spirax",
            "Marko One", "Montaga", "Pirata One", "Griffy", "Lovers Quarrel", "Wendy One", "Karma", "Piedra",
            "Rammetto One", "Chango", "Smythe", "Nova Flat", "Iceberg", "Modern Antiqua", "Miniver", "Sofadi One",
            "Antic Didone", "Joti One", "Autour One", "Mrs Saint Delafield", "Trochut", "Elsie", "New Rocker",
            "Trykker", "Montserrat Subrayada", "Geostar Fill", "Jacques Francois Shadow", "Petrona", "Gurajada",
            "Nova Oval", "Glass Antiqua", "Plaster", "Devonshire", "Rum Raisin", "Ruthie", "Lancelot", "Jolly Lodger",
            "Palanquin Dark", "Poppins", "Ranchers", "Chela One", "Asset", "Spicy Rice", "Kurale", "Passero One",
            "Nova Script", "Combo", "Akronim", "Galdeano", "Geostar", "Goblin One", "Miltonian", "Germania One",
            "Bubbler One", "Monsieur La Doulaise", "Butcherman", "Elsie Swash Caps", "Smokum", "Original Surfer",
            "Almendra", "Peralta", "Eagle Lake", "Caesar Dressing", "Chicle", "Nova Cut", "Aubrey", "Federant",
            "Diplomata", "Ewert", "Vampiro One", "Margarine", "Sarpanch", "Londrina Shadow", "Croissant One",
            "Supermercado One", "Emilys Candy", "Emblema One", "Gorditas", "Faster One", "Mrs Sheppards", "Felipa",
            "Londrina Sketch", "Eater", "Romanesco", "Butterfly Kids", "Sirin Stencil", "Revalia", "Underdog",
            "Risque", "Metal Mania", "Martel Sans", "Meie Script", "Purple Purse", "Arbutus", "Erica One",
            "Miss Fajardose", "Warnes", "Sevillana", "Laila", "Fascinate", "Seymour One", "Stalinist One",
            "Dr Sugiyama", "Bigelow Rules", "Ramaraja", "Vesper Libre", "Dekko", "Palanquin", "Princess Sofia",
            "Macondo Swash Caps", "Jim Nightshade", "Flavors", "Mr Bedfort", "Rozha One", "Inknut Antiqua", "Macondo",
            "Bonbon", "Yantramanav", "Rubik One", "Almendra Display", "Ruge Boogie", "NTR", "Almendra SC",
            "Diplomata SC", "Biryani", "Suranna", "Martel", "Hanalei Fill", "Sarala", "Tenali Ramakrishna",
            "Amita", "Ranga", "Dhurjati", "Fascinate Inline", "Suravaram", "Gidugu", "Unlock", "Hanalei",
            "Sree Krushnadevaraya", "Fruktur", "Arya", "Tillana", "Pragati Narrow", "Lakki Reddy", "Jaldi",
            "Peddana", "Eczar", "Rubik Mono One", "Asar", "Kadwa", "Rhodium Libre", "Sumana", "Sura",
            "Modak", "Ravi Prakash", "Sahitya"
    };

    /**
     * Called on the main thread from onPostExecute, with the shared cache map itself.
     */
    public interface FontListener {
        public void onFontsLoaded(HashMap<String, Typeface> typefaceCache);
    }

    /**
     * Each file is named exactly by its family, for example "Open Sans". The startup loader uses
     * the file name as the cache key, so a saved font comes back under the same name.
     */
    final File fontDir;
    final Typeface robotoTypeface;
    /**
     * Listeners queued while the startup load runs. Set to null once they have been called.
     */
    ArrayList<FontListener> pendingCallbacks;
    /**
     * Non-null only while the startup load runs. It is cleared under loadLock, and that is what
     * releases getTypeface.
     */
    FontLoadTask loadTask;
    final Object loadLock = new Object();
    /**
     * Keyed by family name. registerListener and the listeners receive this same map, not a copy.
     */
    final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    private FontManager(Context context) {
        fontDir = new File(context.getFilesDir(), "fonts");
        fontDir.mkdir();
        // The bundled font is ready before the background load starts, so it can always be
        // returned as the fallback.
        robotoTypeface = Typeface.createFromAsset(context.getAssets(), "roboto.ttf");
        pendingCallbacks = new ArrayList<>();
        loadTask = new FontLoadTask();
        // The task fills typefaceCache from files saved in earlier runs.
        loadTask.execute();
    }

    public Typeface getDefaultTypeface() {
        return robotoTypeface;
    }

    /**
     * The method is synchronized, so one instance runs at most one download at a time, and
     * deleteFont cannot run in the middle of one. Every failure path returns robotoTypeface, so
     * the result is never null.
     */
    public synchronized Typeface getTypeface(String fontName) {
        // Roboto is answered before the wait below, so asking for it never blocks on the startup
        // load.
        if ("Roboto".equals(fontName)) {
            return robotoTypeface;
        }
        try {
            synchronized (loadLock) {
                // The loop re-checks after each wakeup. notifyAll comes only after onPostExecute
                // has set loadTask to null. The hand-off through loadLock also makes the
                // background writes to typefaceCache visible here.
                while (loadTask != null) {
                    loadLock.wait();
                }
            }
            Typeface typeface = typefaceCache.get(fontName);
            if (typeface == null) {
                // URLEncoder turns "Open Sans" into "Open+Sans", giving
                // ...css?family=Open+Sans&subset=... The subset list asks for the extra character
                // sets.
                String GET_URL = cssUrl + "?family=" +
                        URLEncoder.encode(fontName, "UTF-8") +
                        "&subset=latin,latin-ext,cyrillic,cyrillic-ext,greek,greek-ext,vietnamese,hebrew";
                URL url = new URL(GET_URL);
                String result = IoUtils.readString(url.openStream());

                // Matches an http URL ending in .ttf, built only from letters, digits, '-', ':',
                // '/', '.' and '_'. A URL with a query string or other characters is not matched.
                Pattern pattern = Pattern.compile("http[A-Za-z0-9\\-:/\\._]+\\.ttf");
                Matcher matcher = pattern.matcher(result);

                // Nothing is cached on this path, so a later call for the same name tries the
                // download again.
                if (!matcher.find()) {
                    Logger.log("No ttf font url found");
                    return robotoTypeface;
                }

                // Only the first match is used, even if the stylesheet lists several font files.
                File file = new File(fontDir, fontName);
                url = new URL(matcher.group());

                // On a failed write the partial file is deleted, so the startup loader does not
                // pick it up on the next launch.
                if (IoUtils.writeToFile(file, url.openStream())) {
                    typeface = Typeface.createFromFile(file);
                    typefaceCache.put(fontName, typeface);
                } else {
                    file.delete();
                    return robotoTypeface;
                }
            }
            return typeface;
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        return robotoTypeface;
    }

    /**
     * @return A reference to the font cache if no async font loads are pending
     */
    public HashMap<String, Typeface> registerListener(FontListener fontListener) {
        // Two cases: null means the listener is queued and will be called once the load ends. A
        // non-null result means loading is done and the cache can be used right away. Both checks
        // matter: pendingCallbacks becomes null before loadTask does.
        if (loadTask != null && pendingCallbacks != null) {
            pendingCallbacks.add(fontListener);
            return null;
        } else {
            return typefaceCache;
        }
    }

    /**
     * Removes both the saved file and the cached entry, so the next getTypeface for that name
     * downloads the font again.
     */
    public synchronized void deleteFont(String fontName) {
        new File(fontDir, fontName).delete();
        typefaceCache.remove(fontName);

    }

    /**
     * Runs doInBackground off the main thread, then onPostExecute on it.
     */
    class FontLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Roboto goes in first, so listeners find it in the map with the saved fonts.
            typefaceCache.put("Roboto", robotoTypeface);
            for (File file : fontDir.listFiles()) {
                try {
                    // The key is the file name, which getTypeface wrote as the family name.
                    typefaceCache.put(file.getName(), Typeface.createFromFile(file));
                } catch (RuntimeException e) {
                    // A file cut short, as by a download that never finished, is passed over; the
                    // next getTypeface for its name downloads it again.
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Queued listeners are called before waiting getTypeface callers are released.
            if (pendingCallbacks != null) {
                for (FontListener fontListener : pendingCallbacks) {
                    fontListener.onFontsLoaded(typefaceCache);
                }
            }
            // Once the list is null, registerListener stops queueing and returns the cache
            // directly.
            pendingCallbacks = null;
            synchronized (loadLock) {
                loadTask = null;
                // Wakes every thread blocked in getTypeface; each re-checks loadTask and finds it
                // null.
                loadLock.notifyAll();
            }
        }
    }
}
