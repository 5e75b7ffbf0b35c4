/*
 * Turns raw Info.plist keys, entitlement keys, keys nested inside certain dictionaries, and some
 * known values into short readable labels, and files each Info.plist key under a display section.
 * All tables are read-only maps built once when the object initializes, and every public function
 * is a plain lookup that returns null when no label is known. describeKey tries the fixed table
 * first and only then derives a label from the usage-description naming pattern, always placing
 * derived labels under "Permissions". describeEntitlementValue handles associated domains by their
 * service prefix and uses the per-key value tables for everything else.
 */
package app.overview

object InfoPlistLabels {
    /**
     * Display order of the sections. The section strings in infoKeyLabels must be spelled exactly
     * as here. "Other" is listed, but no table entry or derived label here ever returns it.
     */
    val sectionNames =
        listOf(
            "App",
            "Devices",
            "Launch",
            "Permissions",
            "Background",
            "Links",
            "Network",
            "Resources",
            "Other",
        )

    /**
     * Returns (section, label). For example, "CFBundleVersion" gives ("App", "Build"). An unlisted
     * "NSFooBarUsageDescription" gives ("Permissions", "Foo bar"). A listed key always wins over
     * the derived form, so "NSPhotoLibraryAddUsageDescription" gives "Add to Photos" rather than
     * "Photo library add". A key that is neither listed nor matches the pattern gives null.
     */
    fun describeKey(key: String): Pair<String, String>? {
        return infoKeyLabels[key] ?: permissionLabelFromKey(key)?.let { "Permissions" to it }
    }

    /**
     * Exact-string lookup with no pattern fallback, so any entitlement missing from
     * entitlementLabels gives null.
     */
    fun describeEntitlement(key: String): String? {
        return entitlementLabels[key]
    }

    fun describeEntitlementValue(key: String, value: String): String? {
        // This check runs before the value tables, so valueLabels is never consulted for
        // associated domains.
        if (key == "com.apple.developer.associated-domains") {
            // Associated domains are written as "service:domain"; the label depends on the service.
            return associatedDomainLabels[value.substringBefore(':')]
        }
        // The value must be passed as text: for "UIDeviceFamily", "2" gives "iPad", while "5" has
        // no entry and gives null. A key with no value table also gives null.
        return valueLabels[key]?.get(value)
    }

    /**
     * Only the top-level key selects the table. A key found at any depth under it, such as
     * NSIncludesSubdomains inside a per-domain exception, is labelled from the same flat map. Only
     * the four parents in nestedKeyLabels have tables.
     */
    fun describeNestedKey(key: String, nestedKey: String): String? {
        return nestedKeyLabels[key]?.get(nestedKey)
    }

    /**
     * matchEntire anchors the whole key, so the lazy group still has to reach the final
     * "UsageDescription". Only keys that start with "NS" and have letters alone in between match.
     * That is why "NFCReaderUsageDescription" is labelled only through the fixed table.
     */
    private val usageDescriptionRegex = Regex("NS([A-Za-z]+?)UsageDescription")
    /**
     * A zero-width split between a lowercase and an uppercase letter. Runs of capitals stay
     * joined, so "HomeKit" becomes "Home Kit", but "ABCDef" gets no space.
     */
    private val camelCaseBoundary = Regex("(?<=[a-z])(?=[A-Z])")

    // Turns an unlisted "NS...UsageDescription" key into a readable label, e.g. "NSFooBarUsageDescription" -> "Foo bar".
    private fun permissionLabelFromKey(key: String): String? {
        // Keys that do not match the full pattern return null here, and describeKey then returns
        // null as well.
        val match = usageDescriptionRegex.matchEntire(key) ?: return null
        // Spaces are inserted before lowercasing because lowercasing first would erase the
        // boundaries. For example, "HomeKit" becomes "Home Kit", then "home kit", then "Home kit".
        return match.groupValues[1]
            .replace(camelCaseBoundary, " ")
            .lowercase()
            .replaceFirstChar { it.uppercase() }
    }

    /**
     * Adds each pair under one section. Because put overwrites, a key repeated in a later call
     * would keep only the last section and label.
     */
    private fun MutableMap<String, Pair<String, String>>.putSectionEntries(
        section: String,
        vararg entries: Pair<String, String>,
    ) {
        for ((key, label) in entries) {
            put(key, section to label)
        }
    }

    /**
     * Maps each Info.plist key to (section, label) by exact string. Suffixed variants such as
     * "~ipad" are separate keys and need their own entries.
     */
    private val infoKeyLabels =
        buildMap<String, Pair<String, String>> {
            putSectionEntries(
                "App",
                "CFBundleIdentifier" to "Bundle ID",
                "CFBundleName" to "Name",
                "CFBundleDisplayName" to "Display name",
                "CFBundleShortVersionString" to "Version",
                "CFBundleVersion" to "Build",
                "CFBundleExecutable" to "Executable",
                "CFBundlePackageType" to "Package type",
                "CFBundleDevelopmentRegion" to "Development region",
                "CFBundleLocalizations" to "Localizations",
                "CFBundleInfoDictionaryVersion" to "Info.plist format",
                "CFBundleIconName" to "App icon",
                "CFBundleIcons" to "App icons",
                "CFBundleIcons~ipad" to "App icons (iPad)",
                "LSApplicationCategoryType" to "App Store category",
                "ITSAppUsesNonExemptEncryption" to "Uses non-exempt encryption",
                "NSHumanReadableCopyright" to "Copyright",
            )
            // The "~iphone" and "~ipad" orientation keys also appear in valueLabels, so their
            // values get labels as well.
            putSectionEntries(
                "Devices",
                "LSRequiresIPhoneOS" to "Runs on iOS only",
                "MinimumOSVersion" to "Minimum iOS",
                "LSMinimumSystemVersion" to "Minimum macOS",
                "UIDeviceFamily" to "Devices",
                "UIRequiredDeviceCapabilities" to "Required device capabilities",
                "UISupportedInterfaceOrientations" to "Orientations",
                "UISupportedInterfaceOrientations~iphone" to "Orientations (iPhone)",
                "UISupportedInterfaceOrientations~ipad" to "Orientations (iPad)",
                "UIRequiresFullScreen" to "Full screen only",
                "UIUserInterfaceStyle" to "Appearance",
                "UIStatusBarStyle" to "Status bar style",
                "UIStatusBarHidden" to "Status bar hidden",
                "UIViewControllerBasedStatusBarAppearance" to "Status bar set by each screen",
                "UIFileSharingEnabled" to "Files shared in the Files app",
                "UISupportsDocumentBrowser" to "Document browser",
            )
            putSectionEntries(
                "Launch",
                "UILaunchScreen" to "Launch screen",
                "UILaunchStoryboardName" to "Launch storyboard",
                "UIMainStoryboardFile" to "Main storyboard",
                "UIApplicationSceneManifest" to "Scenes",
                "UIApplicationSupportsMultipleScenes" to "Multiple windows",
                "UIApplicationSupportsIndirectInputEvents" to "Pointer and keyboard input",
                "NSPrincipalClass" to "Principal class",
                "NSMainNibFile" to "Main nib",
            )
            // Keys listed here take precedence over labels derived from the usage-description
            // pattern. This lets them carry wording the camel-case split could not produce.
            putSectionEntries(
                "Permissions",
                "NSCameraUsageDescription" to "Camera",
                "NSMicrophoneUsageDescription" to "Microphone",
                "NSPhotoLibraryUsageDescription" to "Photos",
                "NSPhotoLibraryAddUsageDescription" to "Add to Photos",
                "NSLocationWhenInUseUsageDescription" to "Location while in use",
                "NSLocationAlwaysAndWhenInUseUsageDescription" to "Location always",
                "NSLocationAlwaysUsageDescription" to "Location always (before iOS 11)",
                "NSLocationTemporaryUsageDescriptionDictionary" to "Precise location, once",
                "NSContactsUsageDescription" to "Contacts",
                "NSCalendarsUsageDescription" to "Calendars",
                "NSCalendarsFullAccessUsageDescription" to "Calendars, full access",
                "NSCalendarsWriteOnlyAccessUsageDescription" to "Calendars, add events",
                "NSRemindersUsageDescription" to "Reminders",
                "NSRemindersFullAccessUsageDescription" to "Reminders, full access",
                "NSMotionUsageDescription" to "Motion and fitness",
                "NSHealthShareUsageDescription" to "Read Health data",
                "NSHealthUpdateUsageDescription" to "Write Health data",
                "NSHealthClinicalHealthRecordsShareUsageDescription" to "Health records",
                "NSBluetoothAlwaysUsageDescription" to "Bluetooth",
                "NSBluetoothPeripheralUsageDescription" to "Bluetooth (before iOS 13)",
                "NSFaceIDUsageDescription" to "Face ID",
                "NSSpeechRecognitionUsageDescription" to "Speech recognition",
                "NSAppleMusicUsageDescription" to "Media library",
                "NSHomeKitUsageDescription" to "Home",
                "NSLocalNetworkUsageDescription" to "Local network",
                "NSUserTrackingUsageDescription" to "Tracking (App Tracking Transparency)",
                "NFCReaderUsageDescription" to "NFC",
                "NSSiriUsageDescription" to "Siri",
                "NSNearbyInteractionUsageDescription" to "Nearby Interaction",
                "NSFocusStatusUsageDescription" to "Focus status",
                "NSSensorKitUsageDescription" to "Sensor and usage data",
                "NSFallDetectionUsageDescription" to "Fall detection",
            )
            // The values of UIBackgroundModes are labelled separately through valueLabels.
            putSectionEntries(
                "Background",
                "UIBackgroundModes" to "Background modes",
                "BGTaskSchedulerPermittedIdentifiers" to "Background tasks",
            )
            // CFBundleURLTypes also has a nested-key table in nestedKeyLabels for the fields of
            // each URL type.
            putSectionEntries(
                "Links",
                "CFBundleURLTypes" to "URL schemes it opens",
                "LSApplicationQueriesSchemes" to "Apps it checks for",
                "NSUserActivityTypes" to "Activities it continues",
                "CFBundleDocumentTypes" to "Documents it opens",
                "UTExportedTypeDeclarations" to "File types it declares",
                "UTImportedTypeDeclarations" to "File types it uses",
                "LSSupportsOpeningDocumentsInPlace" to "Opens documents in place",
                "NSExtension" to "Extension",
            )
            // NSAppTransportSecurity has a nested-key table for its flags and per-domain
            // exceptions.
            putSectionEntries(
                "Network",
                "NSAppTransportSecurity" to "App Transport Security",
                "NSBonjourServices" to "Bonjour services",
            )
            putSectionEntries(
                "Resources",
                "UIAppFonts" to "Fonts",
                "UIPrerenderedIcon" to "Icon drawn as is",
            )
        }

    /**
     * Exact-key map read only by describeEntitlement. Both "com.apple.security.get-task-allow" and
     * "get-task-allow" are listed, so either spelling gives the same label. Keys not listed here
     * get no label, because there is no pattern fallback for entitlements.
     */
    private val entitlementLabels =
        mapOf(
            "aps-environment" to "Push Notifications",
            "com.apple.developer.associated-domains" to "Associated Domains",
            "com.apple.security.application-groups" to "App Groups",
            "keychain-access-groups" to "Keychain Sharing",
            "com.apple.developer.applesignin" to "Sign in with Apple",
            "com.apple.developer.icloud-services" to "iCloud",
            "com.apple.developer.icloud-container-identifiers" to "iCloud containers",
            "com.apple.developer.icloud-container-environment" to "iCloud environment",
            "com.apple.developer.ubiquity-container-identifiers" to "iCloud Documents",
            "com.apple.developer.ubiquity-kvstore-identifier" to "iCloud key-value storage",
            "com.apple.developer.healthkit" to "HealthKit",
            "com.apple.developer.healthkit.access" to "HealthKit, clinical records",
            "com.apple.developer.healthkit.background-delivery" to "HealthKit background delivery",
            "com.apple.developer.homekit" to "HomeKit",
            "com.apple.developer.in-app-payments" to "Apple Pay",
            "com.apple.developer.pass-type-identifiers" to "Wallet",
            "com.apple.developer.siri" to "Siri",
            "com.apple.developer.game-center" to "Game Center",
            "com.apple.developer.weatherkit" to "WeatherKit",
            "com.apple.developer.family-controls" to "Family Controls",
            "com.apple.developer.group-session" to "Group Activities (SharePlay)",
            "com.apple.developer.default-data-protection" to "Data Protection",
            "com.apple.developer.devicecheck.appattest-environment" to "App Attest",
            "com.apple.developer.associated-appclip-app-identifiers" to "App Clip",
            "com.apple.developer.parent-application-identifiers" to "Parent app (App Clip)",
            "com.apple.developer.networking.wifi-info" to "Access Wi-Fi information",
            "com.apple.developer.networking.networkextension" to "Network Extensions",
            "com.apple.developer.networking.vpn.api" to "Personal VPN",
            "com.apple.developer.networking.multipath" to "Multipath",
            "com.apple.developer.networking.HotspotConfiguration" to "Hotspot configuration",
            "com.apple.developer.nfc.readersession.formats" to "NFC tag reading",
            "com.apple.developer.usernotifications.time-sensitive" to "Time Sensitive notifications",
            "com.apple.developer.usernotifications.communication" to "Communication notifications",
            "com.apple.developer.usernotifications.critical-alerts" to "Critical alerts",
            "com.apple.developer.kernel.increased-memory-limit" to "Increased memory limit",
            "com.apple.developer.kernel.extended-virtual-addressing" to "Extended virtual addressing",
            "com.apple.developer.contacts.notes" to "Contact notes",
            "com.apple.developer.carplay-audio" to "CarPlay audio",
            "com.apple.developer.carplay-maps" to "CarPlay navigation",
            "com.apple.developer.carplay-messaging" to "CarPlay messaging",
            "com.apple.developer.authentication-services.autofill-credential-provider" to
                "AutoFill credential provider",
            "com.apple.external-accessory.wireless-configuration" to "Wireless accessory configuration",
            "com.apple.security.app-sandbox" to "App Sandbox",
            "com.apple.security.network.client" to "Outgoing network connections",
            "com.apple.security.network.server" to "Incoming network connections",
            "com.apple.security.files.user-selected.read-only" to "Files the user picks, read only",
            "com.apple.security.files.user-selected.read-write" to "Files the user picks, read and write",
            "com.apple.security.files.downloads.read-write" to "Downloads folder",
            "com.apple.security.device.camera" to "Camera",
            "com.apple.security.device.audio-input" to "Microphone",
            "com.apple.security.device.usb" to "USB",
            "com.apple.security.device.bluetooth" to "Bluetooth",
            "com.apple.security.personal-information.location" to "Location",
            "com.apple.security.personal-information.addressbook" to "Contacts",
            "com.apple.security.personal-information.calendars" to "Calendars",
            "com.apple.security.personal-information.photos-library" to "Photos",
            "com.apple.security.cs.allow-jit" to "Allow JIT",
            "com.apple.security.cs.allow-unsigned-executable-memory" to "Allow unsigned executable memory",
            "com.apple.security.cs.disable-library-validation" to "Load libraries signed by others",
            "com.apple.security.get-task-allow" to "Debugger can attach",
            "get-task-allow" to "Debugger can attach",
        )

    /**
     * Parent key to (nested key to label). The NSAppTransportSecurity map mixes top-level flags
     * with keys that occur inside each exception domain, because describeNestedKey only knows the
     * parent.
     */
    private val nestedKeyLabels =
        mapOf(
            "NSAppTransportSecurity" to
                mapOf(
                    "NSAllowsArbitraryLoads" to "Plain HTTP to any host",
                    "NSAllowsArbitraryLoadsInWebContent" to "Plain HTTP in web views",
                    "NSAllowsArbitraryLoadsForMedia" to "Plain HTTP for media",
                    "NSAllowsLocalNetworking" to "Plain HTTP on the local network",
                    "NSExceptionDomains" to "Exceptions by domain",
                    "NSExceptionAllowsInsecureHTTPLoads" to "Plain HTTP",
                    "NSIncludesSubdomains" to "Subdomains too",
                    "NSExceptionMinimumTLSVersion" to "Minimum TLS version",
                    "NSExceptionRequiresForwardSecrecy" to "Requires forward secrecy",
                ),
            "UIApplicationSceneManifest" to
                mapOf(
                    "UIApplicationSupportsMultipleScenes" to "Multiple windows",
                    "UISceneConfigurations" to "Scene configurations",
                    "UISceneConfigurationName" to "Configuration name",
                    "UISceneDelegateClassName" to "Scene delegate",
                    "UISceneStoryboardFile" to "Storyboard",
                ),
            "CFBundleURLTypes" to
                mapOf(
                    "CFBundleURLSchemes" to "Schemes",
                    "CFBundleURLName" to "Name",
                    "CFBundleTypeRole" to "Role",
                ),
            "UILaunchScreen" to
                mapOf(
                    "UIColorName" to "Background colour",
                    "UIImageName" to "Image",
                ),
        )

    /**
     * Keyed by the text before the first colon of an associated-domain value. For example,
     * "webcredentials:example.com" gives "Shared passwords". A value with no colon is looked up
     * whole, so a bare "applinks" still gives "Universal links".
     */
    private val associatedDomainLabels =
        mapOf(
            "applinks" to "Universal links",
            "webcredentials" to "Shared passwords",
            "activitycontinuation" to "Handoff",
            "appclips" to "App Clip",
        )

    /**
     * Shared by the three orientation keys in valueLabels. It must stay declared above
     * valueLabels, which reads it while the object initializes.
     */
    private val orientationLabels =
        mapOf(
            "UIInterfaceOrientationPortrait" to "Portrait",
            "UIInterfaceOrientationPortraitUpsideDown" to "Upside down",
            "UIInterfaceOrientationLandscapeLeft" to "Landscape left",
            "UIInterfaceOrientationLandscapeRight" to "Landscape right",
        )

    /**
     * Per-key value tables whose only reader is describeEntitlementValue. That is why Info.plist
     * keys such as UIBackgroundModes and UIDeviceFamily sit beside entitlement keys here.
     * UIDeviceFamily values are matched as decimal strings, and numbers without an entry, such as
     * "5", give null.
     */
    private val valueLabels =
        mapOf(
            "UIBackgroundModes" to
                mapOf(
                    "audio" to "Audio, AirPlay and Picture in Picture",
                    "location" to "Location updates",
                    "voip" to "Voice over IP",
                    "fetch" to "Background fetch",
                    "remote-notification" to "Remote notifications",
                    "processing" to "Background processing",
                    "bluetooth-central" to "Uses Bluetooth LE accessories",
                    "bluetooth-peripheral" to "Acts as a Bluetooth LE accessory",
                    "external-accessory" to "External accessory communication",
                    "nearby-interaction" to "Nearby Interaction",
                    "push-to-talk" to "Push to Talk",
                    "newsstand-content" to "Newsstand downloads",
                ),
            "UIDeviceFamily" to
                mapOf(
                    "1" to "iPhone",
                    "2" to "iPad",
                    "3" to "Apple TV",
                    "4" to "Apple Watch",
                    "6" to "Mac (Catalyst)",
                    "7" to "Apple Vision",
                ),
            "UISupportedInterfaceOrientations" to orientationLabels,
            "UISupportedInterfaceOrientations~iphone" to orientationLabels,
            "UISupportedInterfaceOrientations~ipad" to orientationLabels,
            "com.apple.developer.icloud-services" to
                mapOf(
                    "CloudKit" to "CloudKit",
                    "CloudDocuments" to "iCloud Documents",
                    "CloudKit-Anonymous" to "CloudKit, anonymous",
                ),
            "com.apple.developer.applesignin" to
                mapOf(
                    "Default" to "Sign in with Apple",
                ),
        )
}
