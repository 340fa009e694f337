/*
 * Builds a random text prompt describing a male portrait for the bot's avatar image. Each call to
 * generatePrompt draws one entry independently from every descriptor list. A valid index can fix
 * the style base instead of drawing it. The picks are joined by one fixed sentence template,
 * followed by a constant art-style suffix. The lists are immutable and the object holds no other
 * state, so calls need no order. totalCombinations multiplies the list sizes to report how many
 * distinct draws exist.
 */
package com.telravan.chat

/**
 * Random face prompt generator for iBot avatar.
 * Generates unique portrait descriptions for the bot's appearance.
 */
object VasyaFaceGenerator {

    // --- Style base types (random but recognizably human) ---
    val STYLE_BASES = listOf(
        "friendly young professional",
        "stern corporate executive",
        "creative bohemian artist",
        "nerdy tech geek with glasses",
        "warm grandpa figure",
        "mysterious dark stranger",
        "cheerful clown-like prankster",
        "wise old professor",
        "street-smart hustler"
    )

    // --- Facial features pool, pick one per category ---

    private val FACE_SHAPES = listOf(
        "oval", "round", "square", "heart-shaped", "oblong", "diamond",
        "triangular", "rectangular", "wide", "narrow", "chiseled", "soft",
        "angular", "pudgy"
    )

    /**
     * Like most pools, entries are adjectives placed before a noun the template supplies, here
     * "$skin skin", so each must read naturally in that position.
     */
    private val SKIN = listOf(
        "fair", "pale", "tanned", "olive", "dark", "freckled", "rosy",
        "weathered", "sun-kissed", "porcelain", "ruddy", "sallow",
        "bronze", "ivory", "golden"
    )

    /**
     * Entries mix colours, shapes and moods, and the template appends "eyes", so "kind" becomes
     * "kind eyes".
     */
    private val EYES = listOf(
        "bright blue", "deep brown", "emerald green", "hazel", "grey",
        "amber", "dark", "light blue", "piercing", "warm", "narrow",
        "wide", "almond-shaped", "round", "sleepy", "alert",
        "mischievous", "kind", "cunning", "sad", "sparkling",
        "tired", "intense", "gentle", "squinty", "doe-like"
    )

    private val EYEBROWS = listOf(
        "thick bushy", "thin arched", "straight", "furrowed", "raised",
        "expressive", "heavy", "light", "unibrow", "well-groomed",
        "wild", "sparse", "angular"
    )

    private val NOSE = listOf(
        "straight", "aquiline", "button", "wide", "narrow", "upturned",
        "roman", "bulbous", "pointy", "flat", "crooked", "snub",
        "long", "small", "prominent"
    )

    /**
     * Unlike most pools, these entries are inserted with no trailing noun, so each must already be
     * a complete phrase such as "toothy grin".
     */
    private val MOUTH = listOf(
        "thin lips", "full lips", "smirking", "serious", "grinning",
        "pursed", "wide smile", "crooked smile", "half-smile",
        "frowning", "gentle smile", "toothy grin", "closed mouth",
        "slightly open", "mischievous grin"
    )

    private val HAIR_STYLE = listOf(
        "short cropped", "buzz cut", "messy bedhead", "slicked back",
        "curly", "wavy", "straight long", "man bun", "pompadour",
        "afro", "mohawk", "side part", "comb over", "bald",
        "receding hairline", "thinning", "wild unkempt", "neatly trimmed",
        "shoulder length", "mullet", "military cut", "shaggy",
        "spiky", "dreadlocks", "braided", "crew cut", "undercut",
        "bowl cut", "feathered", "windswept", "Einstein-wild",
        "monk tonsure", "perfectly styled"
    )

    private val HAIR_COLOR = listOf(
        "black", "dark brown", "light brown", "blonde", "red",
        "ginger", "grey", "white", "salt-and-pepper", "auburn",
        "platinum", "sandy", "chestnut", "strawberry blonde",
        "silver", "jet black"
    )

    /**
     * Added as its own clause after the hair. Both "clean-shaven" and "no facial hair" give a bare
     * face, so that outcome is drawn twice as often as any single beard style.
     */
    private val FACIAL_HAIR = listOf(
        "clean-shaven", "stubble", "full beard", "goatee", "mustache",
        "soul patch", "mutton chops", "handlebar mustache", "five o'clock shadow",
        "long wizard beard", "neatly trimmed beard", "patchy beard",
        "Van Dyke", "horseshoe mustache", "no facial hair"
    )

    /**
     * Starts a sentence ahead of the accessory, and the template does not capitalise it, so
     * entries begin with a lowercase "with" or "looking".
     */
    private val EXPRESSION = listOf(
        "smiling warmly", "looking stern", "with a mischievous grin",
        "looking thoughtful", "with raised eyebrow", "laughing",
        "looking tired", "with a knowing smirk", "looking surprised",
        "with a gentle expression", "scowling", "looking dreamy",
        "with a sarcastic smile", "looking confident", "with sad eyes",
        "looking bored", "with an intense stare", "looking amused",
        "with a poker face", "looking wise", "with a goofy grin",
        "looking mysterious", "with a warm smile", "looking annoyed",
        "with puppy eyes", "looking determined", "with a sly look",
        "looking confused", "with a peaceful expression"
    )

    /**
     * The inline headings only group entries, and selection ignores them. "trustworthy" appears
     * twice, so it has double the odds of any other entry. It also adds one extra choice to
     * totalCombinations that yields an identical prompt.
     */
    private val OVERALL_VIBE = listOf(
        // Positive
        "handsome", "beautiful", "attractive",
        // Neutral
        "plain", "ugly", "cute",
        // Strong
        "rugged", "delicate", "striking",
        // Character
        "forgettable", "memorable", "intimidating",
        "approachable", "trustworthy", "suspicious",
        "kind", "mean-looking", "innocent",
        // Age feel
        "experienced", "weathered", "fresh-faced",
        "tired-looking", "energetic", "lazy-looking",
        // Social
        "intellectual", "street-smart", "sophisticated",
        "rough", "polished", "disheveled",
        "neat", "sloppy", "elegant", "common",
        "exotic", "ordinary", "unusual", "distinctive",
        "pimply", "scarred", "puffy", "gaunt",
        "bloated", "lean", "chubby-faced", "hollow-cheeked",
        // Structure
        "double-chinned", "sharp-jawed", "baby-faced",
        "mature", "youthful", "aged", "timeless",
        // Gimmick
        "homeless-looking", "professorial", "criminal-looking",
        "angelic", "devilish", "trustworthy", "shifty",
        "noble", "peasant-like", "regal", "humble",
        "arrogant-looking", "modest", "flamboyant", "subdued",
        // Extra variety
        "colorful", "monochrome", "bright", "dark",
        "warm", "cold", "friendly", "hostile",
        "neutral", "cheerful", "melancholic", "anxious",
        "calm", "excited", "drunk-looking", "sober",
        "mad-scientist", "librarian-like", "athlete", "couch-potato",
        "outdoorsy", "indoor-type", "biker", "hipster",
        "preppy", "goth", "punk", "military",
        "academic", "artistic", "corporate", "bohemian",
        "farmer-like", "urban", "suburban", "nomadic",
        "settled", "adventurous", "cautious", "bold",
        "shy", "outgoing", "introverted", "charismatic",
        "wallflower", "leader-type", "follower-type", "rebel",
        "conformist", "eccentric", "normal", "quirky",
        "serious", "playful", "intense", "relaxed",
        "monk-like", "party-animal", "bookworm", "jock",
        "nerd", "class-clown", "teacher's-pet", "troublemaker",
        "good-boy", "bad-boy", "gentleman", "rogue",
        "saint", "sinner", "trickster", "helper",
        "loner", "social-butterfly", "old-soul", "young-at-heart",
        "battle-worn", "pristine", "scarecrow-thin", "barrel-chested",
        "lanky", "stocky", "sun-damaged", "moon-pale",
        "wind-beaten", "well-rested", "sleep-deprived",
        "overfed", "underfed", "fit", "unfit"
    )

    /**
     * "no accessories" is inserted literally, so the prompt then ends "..., no accessories."
     * instead of dropping the clause.
     */
    private val ACCESSORIES = listOf(
        "wearing glasses", "wearing sunglasses", "with a hat",
        "with a beanie", "with a scarf", "with earrings",
        "with a bandana", "with a monocle", "with a headband",
        "no accessories", "with a pipe", "with a cigarette",
        "with headphones", "with a bow tie", "with a regular tie",
        "with a hood up", "with a cap backwards", "with reading glasses on nose tip"
    )

    /**
     * Each entry already carries "-year-old", so it sits directly between the vibe adjective and
     * "male".
     */
    private val AGES = listOf(
        "18-year-old", "20-year-old", "22-year-old", "25-year-old",
        "28-year-old", "30-year-old", "33-year-old", "35-year-old",
        "38-year-old", "40-year-old", "43-year-old", "45-year-old",
        "48-year-old", "50-year-old", "53-year-old", "55-year-old",
        "58-year-old", "60-year-old", "63-year-old", "65-year-old",
        "68-year-old", "70-year-old", "75-year-old"
    )

    /**
     * Generate a complete, vivid portrait prompt.
     * Uses the full pool of descriptors for maximum variety.
     */
    fun generatePrompt(styleIndex: Int = -1): String {
        // Only an index inside STYLE_BASES fixes the style. The default -1, or an out-of-range
        // value such as 9, falls back to a random pick, so a bad index never throws.
        val style = if (styleIndex in STYLE_BASES.indices) {
            STYLE_BASES[styleIndex]
        } else {
            STYLE_BASES.random()
        }

        // Every draw is uniform and independent, so clashing picks are possible. For example, the
        // "bald" style still gets a colour, producing "grey bald hair".
        val age = AGES.random()
        val vibe = OVERALL_VIBE.random()
        val face = FACE_SHAPES.random()
        val skin = SKIN.random()
        val eyes = EYES.random()
        val brows = EYEBROWS.random()
        val nose = NOSE.random()
        val mouth = MOUTH.random()
        val hairStyle = HAIR_STYLE.random()
        val hairColor = HAIR_COLOR.random()
        val beard = FACIAL_HAIR.random()
        val expr = EXPRESSION.random()
        val acc = ACCESSORIES.random()

        return buildString {
            // A draw of "rugged" and "45-year-old" gives "Portrait of a rugged 45-year-old male
            // named ...". The name is fixed, so only the vibe and age vary in this clause.
            append("Portrait of a $vibe $age male named iBot, ")
            append("$style type. ")
            append("$face face, $skin skin, $eyes eyes, $brows eyebrows, ")
            append("$nose nose, $mouth. ")
            // Colour comes before style, as in "auburn curly hair", and the facial-hair phrase
            // closes the sentence.
            append("$hairColor $hairStyle hair, $beard. ")
            append("$expr, $acc. ")
            // These rendering directions are the same in every prompt, so all variety comes from
            // the drawn descriptors.
            append("Digital art, avatar style, circular crop, vibrant colors, ")
            append("high quality, detailed face.")
        }
    }

    /** Total possible unique combinations */
    fun totalCombinations(): Long {
        // Converting the first factor to Long makes every multiplication 64-bit, since this
        // product is far beyond Int's range. The count treats the style as free even when
        // generatePrompt fixes it, and it does not merge duplicate entries.
        return FACE_SHAPES.size.toLong() *
            SKIN.size *
            EYES.size *
            EYEBROWS.size *
            NOSE.size *
            MOUTH.size *
            HAIR_STYLE.size *
            HAIR_COLOR.size *
            FACIAL_HAIR.size *
            EXPRESSION.size *
            OVERALL_VIBE.size *
            ACCESSORIES.size *
            AGES.size *
            STYLE_BASES.size
    }
}
