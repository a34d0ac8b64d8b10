/*
 * Shows an avatar as a scene2d actor, with optional extras: a name label, a notification badge, an
 * inline name editor and press-to-zoom. An image URL is first looked up in the game's byte cache.
 * On a miss it is fetched with an HTTP GET submitted to the image loader; the response bytes are
 * cached and then turned into a texture on the render thread through Gdx.app.postRunnable.
 * Textures are shared through ProfileImageCache by reference count, and this actor releases the
 * one it holds whenever it switches images or is disposed. The counter taskKey is advanced on
 * every image change, and a finished download is shown only if the key it captured still matches.
 * Failed URLs are kept in static maps shared by all instances, so they are skipped for up to an
 * hour.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.ImageManipulationUtility;
import com.galmemex.schnopsn.utility.ProfileImageCache;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProfileImage extends SchnopsnActor{

    // Tracks failed image URLs to avoid repeatedly trying to download images that could not be loaded
    private static final Set<String> failedUrlCache = Collections.synchronizedSet(Collections.newSetFromMap(
            new LinkedHashMap<String, Boolean>(100, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // The map is built with access order true, so inserting a 101st URL evicts the
                    // one read or written least recently.
                    return size() > 100;
                }
            }
    ));

    // Tracks failed URLs with timestamps so failures expire after a while
    private static final Map<String, Long> failedUrlTimestamps = Collections.synchronizedMap(
            new LinkedHashMap<String, Long>(100, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    // Eviction can drop a failure before its hour has passed; isUrlFailed then
                    // returns false for that URL and it is requested again.
                    return size() > 100;
                }
            }
    );

    // Cache duration for failed URLs - 1 hour (3600000 ms)
    private static final long FAILED_URL_CACHE_DURATION_MS = 3600000L;

    /**
     * These codes are passed from the listeners to clickedUser, which forwards them to
     * ProfileImageListener.clicked and onClick; CLICK_EDIT comes only from the edit button.
     */
    public static final int CLICK_IMAGE = 1;
    public static final int CLICK_LABEL = 2;
    public static final int CLICK_EDIT = 3;


    private final ProfileImageListener profileImageListener;
    /**
     * act checks for a pending load at most once per 0.5 seconds of accumulated delta, not every
     * frame.
     */
    private final float updateTime = 0.5f;
    private Image image;
    private SchnopsnLabel label;
    private SchnopsnTextfield editText;
    private final String tag;
    /**
     * Set by update(XMPPUser) and cleared by act once the actor is visible and on screen, so each
     * assigned user leads act to at most one URL load.
     */
    private boolean isWaitingForLoading;
    private float time;
    private NotificationBadge notificationBadge;
    private long asyncStart;
    /**
     * Toggled by the gesture listener in init; act grows the image while it is true and shrinks it
     * back while false.
     */
    private boolean isDown = false;
    private SchnopsnActor imageActor;
    private boolean enableZoom = false;
    private float maxZoom = 1.3f;
    /**
     * A value of zero or below, such as the default -1, disables name truncation in
     * update(XMPPUser).
     */
    private int nameLimit = -1;
    /**
     * Read at click time by clickedUser and by updateMe; it decides whether label and edit clicks
     * open the text field and whether the edit button is shown.
     */
    private boolean editEnabled = false;
    private Button btEdit;

    // Maximum accepted texture dimension on either axis
    private static final int MAX_PROFILE_TEXTURE_PX = 4096;

    // Images displayed at most this large (and not zoomable) are downscaled
    // to SMALL_TEXTURE_PX before the texture is created
    private static final float SMALL_DISPLAY_MAX = 200f;
    /**
     * For example, a 1024x768 download shown at 100x100 is halved twice by reduceTo to 256x192
     * before upload.
     */
    private static final int SMALL_TEXTURE_PX = 256;

    // Suffix that distinguishes small texture variants from the full-size cache entry
    public static final String SMALL_KEY_SUFFIX = "#s";

    /**
     * Starts from the neutral avatar asset and takes that asset's size.
     */
    public ProfileImage(GameDelegate gameDelegate, ProfileImageListener profileImageListener, String tag) {
        super(gameDelegate);
        this.tag = tag;
        this.profileImageListener = profileImageListener;
        init(true);
    }

    /**
     * Square variant: the same value is used for width and height, starting from the neutral
     * avatar.
     */
    public ProfileImage(GameDelegate gameDelegate, ProfileImageListener profileImageListener, float size, String tag) {
        this(gameDelegate, profileImageListener, size, size, true, tag);
    }

    /**
     * When isPreview is false the Image starts empty and has no drawable until an update call sets
     * one; the explicit size given here overrides the size init copied from the image.
     */
    public ProfileImage(GameDelegate gameDelegate, ProfileImageListener profileImageListener, float width, float height, boolean isPreview, String tag) {
        super(gameDelegate);
        this.tag = tag;
        this.profileImageListener = profileImageListener;
        init(isPreview);
        setSize(width, height);
        image.setSize(width, height);
    }

    /**
     * The Image is wrapped in imageActor rather than added directly, so enableZoom can bring it to
     * the front above sibling actors.
     */
    private void init(boolean isNeutralAvatar) {
        if(isNeutralAvatar){
            image = getAssetManager().getImage("png/ui/avatar_neutral");
        } else {
            image = new Image();
        }

        // A click on the image also clears the badge text, so the badge shows nothing after the
        // user opens the entry.
        image.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                clickedUser(CLICK_IMAGE);
                if(notificationBadge != null){
                    notificationBadge.setText("");
                }
            }
        });

        // This listener only records the press state for the zoom animation in act; it does not
        // handle clicks.
        image.addListener(new ActorGestureListener(){

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                isDown = true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                isDown = false;
            }
        });

        // Copies the image's size; constructors that take an explicit size overwrite it right
        // after init.
        setSize(image.getWidth(), image.getHeight());

        taskKey = 0;
        imageActor = new SchnopsnActor(gameDelegate);
        imageActor.addActor(image);
        this.addActor(imageActor);
    }

    /**
     * The size string picks a label style, and an unknown value falls back to the small white
     * label. The label sits right of the image at its width plus pad. An align other than top,
     * left or bottom leaves the label unpositioned. Only the tag "ProfileInfo" adds the edit
     * button and the text field.
     */
    public void addNameLabel(int align, float pad, String size, Color color) {
        if(size.equals(Globals.F_SMALL)){
            label = gameDelegate.getAssetManager().getSmallLabel(color);
        }else if(size.equals(Globals.F_MEDIUM)){
            label = gameDelegate.getAssetManager().getMediumLabel(color);
        }else if(size.equals(Globals.F_BIG)){
            label = gameDelegate.getAssetManager().getBigLabel(color);
        }else{
            label = gameDelegate.getAssetManager().getSmallLabelWhite();
        }
        // Fixed 800x100 box; with ellipsis set, text wider than 800 is cut visually, and the actor
        // grows by these 800 units.
        label.setSize(800, 100);
        if(align == Align.top){
            label.setPosition(getWidth() + pad, getHeight(), Align.topLeft);
            label.setAlignment(Align.topLeft);
        }else if(align == Align.left){
            label.setPosition(getWidth() + pad, getHeightH(), Align.left);
            label.setAlignment(Align.left);
        }else if(align == Align.bottom){
            label.setPosition(getWidth() + pad, 0, Align.bottomLeft);
            label.setAlignment(Align.bottomLeft);
        }
        label.setEllipsis(true);
        this.setWidth(this.getWidth() + label.getWidth());
        addLabelListener();

        // Actors with other tags keep btEdit and editText null; clickedUser and updateMe test
        // btEdit before touching either.
        if(tag.equals("ProfileInfo")){
            btEdit = getAssetManager().getButton("png/ui/edit","png/ui/edit");
            btEdit.setVisible(false);
            btEdit.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    clickedUser(CLICK_EDIT);
                }
            });
            editText = new SchnopsnTextfield(gameDelegate,"",Globals.F_MEDIUM,Globals.C_TRANSPARENT_LIGHT);
            // The text field is laid exactly over the label, so switching visibility between them
            // looks like editing in place.
            editText.setPosition(label.getX(),label.getY());
            editText.setSize(label.getWidth(),label.getHeight());
            editText.setVisible(false);
            addActor(editText);
            addActor(btEdit);

            editText.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                }

                @Override
                public void enter() {
                    // Pressing enter keeps keyboard focus on the field instead of leaving it.
                    getStage().setKeyboardFocus(editText);
                }

                @Override
                public void clicked() {
                }

                @Override
                public void done(boolean b) {
                    SchnopsnLog.v("Name entered!");
                    String name = editText.getText();
                    // A name is accepted only when it has at least two characters and differs from
                    // the current label text; it is then stored in the settings and sent with
                    // confirmLogon. Otherwise the edit just closes.
                    if(name.length() > 1 && !StringUtils.equals(label.getText(),name)) {
                        SchnopsnLog.v("Name changed!");
                        label.setText(name);
                        SchnopsnSettingsData.getInstance().setPlayername(name);
                        SchnopsnLog.logScreen("INLINE_NAME_CHANGE");
                        SchnopsnLog.v("Confirm INLINE_NAME_CHANGE");
                        MessageManager.getInstance().confirmLogon();
                    }
                    label.setVisible(true);
                    // bEditing is cleared before repositionEditButton so that method makes the
                    // button visible again.
                    bEditing = false;
                    editText.setVisible(false);
                    repositionEditButton();
                }
            });
        }
        addActor(label);
    }

    /**
     * Places the button 25 units past the end of the label's preferred text width, at the label's
     * y plus half its preferred height. It is not shown while editing. It needs btEdit, which
     * exists only after addNameLabel with the tag "ProfileInfo".
     */
    public void repositionEditButton(){
        label.computePrefSize();
        SchnopsnLog.v("Prefsize x is "+label.getPrefSize().x);
        btEdit.setPosition(label.getX() + label.getPrefSize().x+25,label.getY()+label.getPrefSize().y/2f,Align.bottomLeft);
        if(!bEditing) {
            btEdit.setVisible(true);
        }
    }

    /**
     * The initNameLabel variants create and style a label and give it the click listener, but do
     * not add it as a child; callers reach it through getLabel.
     */
    public void initNameLabelSmall(){
        label = gameDelegate.getAssetManager().getSmallLabelWhite();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelVerySmall(){
        label = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelSmall(Color color){
        label = gameDelegate.getAssetManager().getSmallLabel(color);
        label.setAlignment(Align.left);
        addLabelListener();
    }
    public void initNameLabelBig(){
        label = gameDelegate.getAssetManager().getBigLabelWhite();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelMedium(){
        label = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    /**
     * Text equal to its upper-case form, which includes text with no letters, is cut to 19
     * characters once longer than 19. Other text is cut to 21 once longer than 21. For example a
     * 25-character mixed-case name becomes its first 21 characters plus "...".
     */
    public void cutLongLabel(){
        String txt = String.valueOf(label.getText());
        boolean cut = false;
        int len = 21;
        if(txt.equals(txt.toUpperCase()) && txt.length() > 19){
            cut = true;
            len = 19;
        }
        // This test uses whatever len the first test set, so an upper-case name of 22 characters
        // is still cut at 19.
        if(txt.length() > 21){
            cut = true;
        }
        if(cut){
            label.setText(txt.substring(0, Math.min(txt.length(), len))+"...");
        }
    }

    /**
     * The badge's centre is set half a badge width minus 5 from the left and 5 units above the
     * image's top edge minus half the badge height, so it overlaps the top-left corner.
     */
    public void initNotification(String text){
        notificationBadge = new NotificationBadge(gameDelegate);
        notificationBadge.setText(text);
        notificationBadge.setPosition(notificationBadge.getWidth()/2f-5,image.getHeight()-notificationBadge.getHeight()/2f+5,Align.center);
        addActor(notificationBadge);
    }

    private void addLabelListener(){
        label.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                clickedUser(CLICK_LABEL);
            }
        });
    }


    /**
     * Shows the logged-in user. With no profile URL, the Facebook URL and then the Google URL from
     * the settings are copied in, so the Google one wins when both exist. Stored image bytes are
     * shown when a URL exists; otherwise the gender or neutral default is shown. With no user at
     * all, the neutral avatar and the name from the settings are used.
     */
    public void updateMe(){
        // The user field is set first, so the setupImage call below builds its cache key from this
        // user's profile URL.
        user = MessageReceiver.getInstance().getMyUser();
        String name;
        if(user != null) {

            if (user.getProfile_url() == null) {
                if (SchnopsnSettingsData.getInstance().getFacebookImageURL() != null) {
                    user.setProfile_url(SchnopsnSettingsData.getInstance().getFacebookImageURL());
                    SchnopsnLog.v("Changed image from NULL to facebook Image");
                }
                if (SchnopsnSettingsData.getInstance().getGoogleImageURL() != null) {
                    user.setProfile_url(SchnopsnSettingsData.getInstance().getGoogleImageURL());
                    SchnopsnLog.v("Changed image from NULL to google Image");
                }
            }

            boolean bLoadImage = false;
            byte[] image = SchnopsnSettingsData.getMyImage();
            if (user.getProfile_url() != null && image != null) {
                // User has a profile URL AND we have cached image data from settings
                setupImage(SchnopsnSettingsData.getMyImage());
                SchnopsnLog.v("MY IMAGE: " + user.getProfile_url() + " (cached, set)");
            } else {
                if (user.getGender() != null) {
                    updateGenderDefault(user.getGender());
                } else {
                    updateNeutral();
                }
                SchnopsnLog.v("MY IMAGE: " + user.getProfile_url() + " (using default)");
            }

            // A download is needed when there is a URL and either no bytes are stored or the
            // stored URL differs, ignoring case; passing true to updateImageUrl saves the result
            // back to the settings.
            if(user.getProfile_url() != null && (image == null || !StringUtils.equalsIgnoreCase(SchnopsnSettingsData.getInstance().getMyImageCached(),user.getProfile_url()))){
                bLoadImage = true;
            }

            if(bLoadImage){
                SchnopsnLog.i("save profile image from server to local");
                updateImageUrl(user.getProfile_url(),true);
            }
            name = user.getName();
        }else{
            updateNeutral();
            name = SchnopsnSettingsData.getInstance().getPlayername();
        }
        // The edit button is shown next to the name only when editing is enabled; otherwise it is
        // hidden.
        if(label != null) {
            label.setText(name);
            if (btEdit != null) {
                if (editEnabled) {
                    repositionEditButton();
                } else {
                    btEdit.setVisible(false);
                }
            }
        }
    }

    /**
     * Only the exact strings "FEMALE" and "MALE" pick the gendered avatars; any other value falls
     * back to neutral.
     */
    public void updateGenderDefault(String gender){
        if(gender.equals("FEMALE")){
            updateGenderFemale();
        }else if(gender.equals("MALE")){
            updateGenderMale();
        }else{
            updateNeutral();
        }
    }

    /**
     * A system conversation's avatar is drawn after the user update, so it replaces whatever that
     * update showed.
     */
    public void update(UserConversation userConversation){
        XMPPUser user = userConversation.getUser();
        if(user != null) {
            update(user);
        }
        if(userConversation.isbSystem()) {
            updateSystem();
        }
    }

    public void update(GroupChatConversation groupConversation){
        updateGroupChat();
        if(label != null && groupConversation != null) {
            label.setText(groupConversation.getGroupName());
        }
    }

    /**
     * Cached bytes for the user's URL are shown at once. Otherwise a default avatar is shown and
     * act loads the URL later, once the actor is on screen. If the user's id changes while the
     * name is being edited, editing is abandoned.
     */
    public void update(XMPPUser user){
        if(user == null){
            SchnopsnLog.e("user in update (ProfileImage) is null!!");
            return;
        }
        isWaitingForLoading = true;
        // Exit edit mode if user changed while editing
        if (bEditing && this.user != null && user.getId() != this.user.getId()) {
            bEditing = false;
            if (editText != null) {
                editText.setVisible(false);
            }
            if (label != null) {
                label.setVisible(true);
            }
        }
        this.user = user;
        boolean fromCache = false;
        if (user.getProfile_url() != null) {
            fromCache = imageFromCache(user.getProfile_url());
        }
        if (!fromCache) {
            if (user.isSystem()) {
                updateSystem();
            } else {
                if (user.getGender() != null) {
                    updateGenderDefault(user.getGender());
                } else {
                    updateNeutral();
                }
            }
        }

        if(label != null){
            // With nameLimit 10, a 16-character name is shown as its first 10 characters, without
            // an ellipsis.
            if(nameLimit > 0 && user.getName().length() > nameLimit){
                label.setText(user.getName().substring(0,nameLimit));
            }else {
                label.setText(user.getName());
            }
        }
        if(btEdit != null){
            btEdit.setVisible(false);
        }
    }

    /**
     * The image origin is set from align, so the zoom grows away from that point; bringing
     * imageActor to the front makes the enlarged image draw over siblings.
     */
    public void enableZoom(int align, float maxZoom){
        enableZoom = true;
        image.setOrigin(align);
        imageActor.enableFontCacheDraw();
        imageActor.toFront();
        this.maxZoom = maxZoom;
    }

    /**
     * act stops changing the scale, so the image keeps whatever scale it had at this moment.
     */
    public void disableZoom(){
        enableZoom = false;
    }

    /**
     * Zoom moves at 3 scale units per second: from 1.0 up to a maxZoom of 1.3 takes 0.1 seconds,
     * or about 0.048 per frame at 60 fps.
     */
    public void act(float delta) {
        super.act(delta);

        if(enableZoom){
            if(isDown){
                float scale = image.getScaleX();
                scale += 3*delta;
                scale = Math.min(scale, maxZoom);
                image.setScale(scale,scale);
            }else{
                float scale = image.getScaleX();
                scale -= 3*delta;
                scale = Math.max(scale, 1);
                image.setScale(scale,scale);
            }
        }

        // Without a user nothing is loaded from here, so tournament, group and computer images
        // depend on their own update calls.
        if(user == null){
            return;
        }

        time += delta;
        if(updateTime > time){
            return;
        }
        time = 0;

        // The check uses the actor's centre in stage coordinates, which must lie inside the world
        // width and a vertical band shifted by PAD_Y. If it does not, the load stays pending and
        // is checked again after the next 0.5 seconds.
        Vector2 vec = this.localToStageCoordinates(new Vector2(this.getWidthH(), this.getHeightH()));
        // Only load the image once the actor is visible and on screen
        if(!isWaitingForLoading || !isAllVisible() || !(vec.x > 0 && vec.x < Globals.WORLD_WIDTH && vec.y > -Globals.PAD_Y && vec.y < Globals.WORLD_EXTENDED_HEIGHT-Globals.PAD_Y)){
            return;
        }
        // Cleared before loading, so a failed or slow load is not restarted by later act calls
        // until update(XMPPUser) runs again.
        isWaitingForLoading = false;
        if(user.getProfile_url() != null) {

            updateImageUrl(user.getProfile_url(), false);
        }
    }

    /**
     * Walks up the parents and returns true only when this actor and every ancestor up to the root
     * are visible; a root that is not on a stage still counts.
     */
    public boolean isAllVisible(){
        Actor actor = this;
        while(actor.isVisible()){
            if(!actor.hasParent()){
                return true;
            }
            actor = actor.getParent();
        }
        return false;
    }

    /**
     * Depends only on whether the settings hold an own image, not on what this actor displays.
     */
    public boolean isDefaultGenderImage(){
        return !SchnopsnSettingsData.isMyImageAvailable();
    }

    /**
     * Modes 1, 2, 3 and 4 pick the week, day, private and month badges; other modes keep the
     * previous drawable. An icon URL, when present, loads afterwards and replaces the badge.
     */
    public void updateTournament(XMPPTournament tournament){
        update();
        if(tournament.getMode() == 2){
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));
        }else if(tournament.getMode() == 1) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/week"));
        }else if(tournament.getMode() == 4) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/month"));
        }else if(tournament.getMode() == 3) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/private"));
        }
        if(tournament.getIcon() != null) {
            updateImageUrl(tournament.getIcon(),false);
        }
    }

    /**
     * The drawable path and the name both come from the settings.
     */
    public void updateComputer(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable(SchnopsnSettingsData.getInstance().getAiImagePath()));
        if(label != null){
            label.setText(SchnopsnSettingsData.getInstance().getAIName());
        }
    }

    public void updateGenderMale(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_male"));
    }

    public void updateGenderFemale(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_female"));
    }

    public void updateNeutral(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_neutral"));
    }

    private void updateSystem(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_schnopsn"));
    }

    public void updateGroupChat(){
        update();
        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_group_chat"));
    }

    /**
     * Generation counter for image loads: getLoadTask captures its current value, and
     * imageDataGotten shows bytes only while the field still equals that value.
     */
    private int taskKey;

    /**
     * disposeActor also advances the key; only inequality with a captured key is tested, so how
     * far it moves does not matter.
     */
    private void update(){
        disposeActor();
        // Increment taskKey so results of pending background loads are ignored
        taskKey++;
    }


    /**
     * A hit in the game's byte cache invalidates pending loads, releases the current texture and
     * builds the image from the cached bytes; a miss changes nothing and returns false.
     */
    public boolean imageFromCache(String url){

        ImageData bytes;

        bytes = (ImageData) gameDelegate.getImageCache().get(url);
        if(bytes != null){
            update();
            setupImage(bytes.getBytes(), url);
            return true;
        } else {
            return false;
        }
    }


    public void updateImageUrl(String url, boolean saveToSettings){
        if(url == null || url.isEmpty()){
            return;
        }

        // Convert relative URLs to absolute by prepending the message server URL
        if (url.startsWith("/")) {
            // For example "/img/7.png" becomes the message server address followed by that path,
            // and that full string is then used as the cache and failure key.
            url = MessageManager.getInstance().getMpServer() + url;
        }

        // Check if URL previously failed and has not expired
        if (isUrlFailed(url)) {
            SchnopsnLog.v("Skipping failed URL, showing default image: " + url);
            showDefaultImage();
            return;
        }

        // update() runs before taskKey is read, so the submitted task carries the new key and any
        // older task's result is dropped.
        if(!imageFromCache(url)) {
            asyncStart = System.currentTimeMillis();
            update();
            gameDelegate.getImageLoader().submit(getLoadTask(url, taskKey, saveToSettings));
        }
    }

    /**
     * Helper method: Check if a URL has recently failed (within cache duration).
     *
     * @param url The URL to check
     * @return true if URL failed within the last hour and has not expired, false otherwise
     */
    private boolean isUrlFailed(String url) {
        Long failedTime = failedUrlTimestamps.get(url);

        if (failedTime == null) {
            return false;  // Never failed before or expired and removed
        }

        long currentTime = System.currentTimeMillis();
        long timeSinceFailure = currentTime - failedTime;

        // For example, a URL that failed 59 minutes ago is skipped; at 61 minutes both entries are
        // removed and it is tried again.
        if (timeSinceFailure < FAILED_URL_CACHE_DURATION_MS) {
            return true;  // Still within 1 hour failure window
        } else {
            // Expired, remove from caches to allow retry
            failedUrlTimestamps.remove(url);
            failedUrlCache.remove(url);
            return false;
        }
    }

    /**
     * Helper method: Mark a URL as failed for cache expiration tracking.
     *
     * @param url The URL that failed to load
     */
    private void markUrlAsFailed(String url) {
        // Called from the HTTP callback thread, which is why both collections are synchronized
        // wrappers.
        failedUrlCache.add(url);
        failedUrlTimestamps.put(url, System.currentTimeMillis());
    }

    /**
     * Helper method: Display appropriate default avatar based on user gender.
     * Called when image loading fails or when URL is in failed cache.
     */
    private void showDefaultImage() {
        // Posted to the render thread because callers run on the network thread; the user and
        // gender are read when the runnable runs, not when it was posted.
        Gdx.app.postRunnable(() -> {
            if (user != null && user.getGender() != null) {
                updateGenderDefault(user.getGender());
            } else {
                updateNeutral();
            }
        });
    }

    /**
     * Runs on the network callback thread. The bytes are cached under the URL even when the key is
     * stale, so a later imageFromCache finds them without a new download. Saving to the settings
     * records the URL that updateMe compares on its next run. The texture is built in a posted
     * runnable because it needs the GL context.
     */
    public void imageDataGotten(final byte[] bytes, final String url, int tempTaskKey, boolean saveToSettings){
        synchronized (gameDelegate.getImageCache()) {
            gameDelegate.getImageCache().put(new ImageData(bytes), url);
        }

        if(tempTaskKey != taskKey){
            return;
        }
        if(saveToSettings) {
            SchnopsnSettingsData.saveImage(bytes, false);
            SchnopsnSettingsData.getInstance().setMyImageCached(url);
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    setupImage(bytes, url);
                }catch(Exception ex){
                    SchnopsnLog.v("Exception at Runnable of main thread!");
                }
            }
        });
    }

    private long httpStart;

    /**
     * call() only starts the request: Gdx.net.sendHttpRequest returns at once and the listener
     * runs later. Status 200 passes the body on. Another status, a missing status, an exception in
     * the handler or a failed request marks the URL failed for up to an hour and shows the
     * default; a cancel is only logged. For example, a 404 is not requested again for an hour.
     */
    public AsyncTask<Void> getLoadTask(final String url, int tempTaskKey, boolean saveToSettings){
        return new AsyncTask<Void>() {

            public Void call () {
                httpStart = System.currentTimeMillis();
                try {
                    Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
                    request.setUrl(url);
                    // The timeout is 2000 milliseconds; a timeout reaches failed() and is treated
                    // like other failures.
                    request.setTimeOut(2000);
                    Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
                        public void handleHttpResponse(Net.HttpResponse httpResponse) {
                            try {
                                if (httpResponse.getStatus() != null) {
                                    if (httpResponse.getStatus().getStatusCode() == 200) {
                                        final byte[] bytes = httpResponse.getResult();
                                        imageDataGotten(bytes, url, tempTaskKey, saveToSettings);
                                    } else {
                                        int statusCode = httpResponse.getStatus().getStatusCode();
                                        SchnopsnLog.v("IMGLOAD STATUS of  " + url + " is " + statusCode + " - caching as failed and showing default image");
                                        markUrlAsFailed(url);
                                        showDefaultImage();
                                    }
                                } else {
                                    SchnopsnLog.v("IMGLOAD NO STATUS FOR " + url);
                                    markUrlAsFailed(url);
                                    showDefaultImage();
                                }
                            } catch (Exception ex) {
                                SchnopsnLog.iStrange("IMGLOAD Exception at image load " + SchnopsnUtils.stackTraceToString(ex));
                                markUrlAsFailed(url);
                                showDefaultImage();
                            }
                        }

                        public void failed(Throwable t) {
                            SchnopsnLog.v("IMGLOAD FAIL image load of " + url + ": " + t.getMessage() + " - showing default image");
                            markUrlAsFailed(url);
                            showDefaultImage();
                        }

                        public void cancelled() {
                            SchnopsnLog.e("IMGLOAD CANCEL image load of " + url + " cancelled");
                        }
                    });
                } catch (Exception ex) {
                    SchnopsnLog.v("Exception at getLoadTask.call " + SchnopsnUtils.stackTraceToString(ex));
                }
                return null;
            }
        };
    }

    /**
     * Returns true if the image is not zoomable and is displayed small enough
     * that a downscaled texture suffices.
     */
    private boolean usesSmallTexture() {
        if (enableZoom) return false;
        float maxDim = Math.max(image.getWidth(), image.getHeight());
        // A 120x120 image that cannot zoom gives true; a 300x120 one gives false because 300
        // exceeds 200.
        return maxDim <= SMALL_DISPLAY_MAX;
    }

    /**
     * Downscale a Pixmap to fit within targetMax on its largest axis, halving
     * repeatedly. Each replaced Pixmap is disposed; the caller owns the
     * returned Pixmap.
     */
    private static Pixmap reduceTo(Pixmap pm, int targetMax) {
        while (Math.max(pm.getWidth(), pm.getHeight()) > targetMax) {
            int w = Math.max(1, pm.getWidth() / 2);
            int h = Math.max(1, pm.getHeight() / 2);
            // If halving would go below targetMax, scale down by the remaining factor
            // instead so the result ends up at targetMax.
            if (Math.max(w, h) < targetMax) {
                // For example, 600x400 reduced to 256: the first pass halves it to 300x200. On the
                // next pass halving would give 150, below 256, so f = 256/300 and the result is
                // 256x171.
                float f = (float) targetMax / Math.max(pm.getWidth(), pm.getHeight());
                w = Math.max(1, Math.round(pm.getWidth() * f));
                h = Math.max(1, Math.round(pm.getHeight() * f));
            }
            Pixmap smaller = new Pixmap(w, h, pm.getFormat());
            smaller.setFilter(Pixmap.Filter.BiLinear);
            // Blending is off so source pixels, alpha included, are copied as they are instead of
            // being blended onto the new blank pixmap.
            smaller.setBlending(Pixmap.Blending.None);
            smaller.drawPixmap(pm, 0, 0, pm.getWidth(), pm.getHeight(), 0, 0, w, h);
            pm.dispose();
            pm = smaller;
        }
        return pm;
    }

    public void setupImage(byte[] bytes) {
        // With no source URL, the cache key comes from the user's URL or id, or else from the tag.
        setupImage(bytes, null);
    }

    public void setupImage(byte[] bytes, String sourceUrl){
        if(bytes == null){
            return;
        }
        try {
            long japstart = System.currentTimeMillis();

            boolean smallVariant = usesSmallTexture();
            String baseKey = getCacheKey(sourceUrl);
            // The suffix keeps a downscaled texture and a full-size one for the same source as
            // separate entries, for example "user_42" and "user_42#s".
            String cacheKey = baseKey + (smallVariant ? SMALL_KEY_SUFFIX : "");

            // Check if we already have a texture for this key
            Texture cachedTexture = ProfileImageCache.get(cacheKey);
            // On a hit nothing is decoded; only the held reference is exchanged, so the cache's
            // reference counts stay balanced.
            if (cachedTexture != null) {
                // Reuse the cached texture instead of creating a new one
                if (texture == cachedTexture) {
                    // Already using this texture, just release the extra reference from ProfileImageCache.get()
                    ProfileImageCache.release(cachedTexture);
                } else {
                    // Switch to the cached texture and release the previous one
                    SchnopsnLog.registerMemObject(tag, false);
                    ProfileImageCache.release(texture);
                    texture = cachedTexture;
                }
                image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(), texture.getHeight())));
                return;
            }

            // No cached texture found: release the current one before creating a new one
            if (texture != null) {
                SchnopsnLog.registerMemObject(tag, false);
                ProfileImageCache.release(texture);
                texture = null;
            }

            // Check available memory before creating new texture
            if (SchnopsnAssetManager.isMemoryPressureHigh()) {
                // Suggest GC but don't force - allows incremental cleanup
                if (SchnopsnAssetManager.suggestGarbageCollection()) {
                    SchnopsnLog.v("High memory pressure - suggested GC before creating ProfileImage texture");
                }
            }

            // Decoding happens here; bytes that cannot be decoded throw, and the generic catch
            // below logs the exception.
            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
            int decodedW = pixmap.getWidth();
            int decodedH = pixmap.getHeight();

            // Downscale small variants before the texture is created
            if (smallVariant && decodedW > 0 && decodedH > 0 && decodedW <= MAX_PROFILE_TEXTURE_PX && decodedH <= MAX_PROFILE_TEXTURE_PX) {
                pixmap = reduceTo(pixmap, SMALL_TEXTURE_PX);
            }

            pixmap = ImageManipulationUtility.getInstance(gameDelegate).applyRoundedCorners(pixmap);
            if (pixmap == null) {
                // Rounded corners failed, keep the current image
                SchnopsnLog.e("Failed to apply rounded corners to profile image");
                return;
            }

            // Reject bogus dimensions instead of uploading the texture
            int pw = pixmap.getWidth();
            int ph = pixmap.getHeight();
            // For example, a 5000x300 result is refused, disposed and replaced by the default
            // avatar.
            if (pw <= 0 || ph <= 0 || pw > MAX_PROFILE_TEXTURE_PX || ph > MAX_PROFILE_TEXTURE_PX) {
                SchnopsnLog.iStrange("ProfileImage: refusing bad pixmap " + pw + "x" + ph + " for " + tag + " (" + bytes.length + " bytes) - showing default");
                pixmap.dispose();
                showDefaultImage();
                return;
            }

            // The flags ask for no mipmaps, no automatic disposal of the pixmap and an unmanaged
            // texture, so the pixmap is disposed explicitly once the texture exists.
            texture = new Texture(new PixmapTextureData(pixmap, pixmap.getFormat(), false, false, false));
            // registerMemObject is called with true when a texture is created and with false
            // wherever this actor gives one up, so the two calls pair per tag.
            SchnopsnLog.registerMemObject(tag, true);

            // Cache the newly created texture with reference count
            ProfileImageCache.put(cacheKey, texture);

            image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(), texture.getHeight())));
            pixmap.dispose();

        }catch (OutOfMemoryError ex){
            SchnopsnLog.iStrange("Out of memory creating ProfileImage texture for " + tag + " - " + ex.getMessage());
            // Suggest garbage collection immediately
            SchnopsnAssetManager.suggestGarbageCollection();
            // Running out of memory is logged and rethrown; other exceptions are only logged and
            // leave the image as it is.
            throw ex;
        }
        catch(Exception ex){
            SchnopsnLog.e("error setup Profile image", ex);
        }
    }

    /**
     * Determine the cache key for a profile image.
     * Uses profile URL if available, otherwise falls back to user ID or sourceUrl, then tag.
     *
     * @param sourceUrl the image source URL (used when user is null)
     * @return a unique cache key for this profile image
     */
    private String getCacheKey(String sourceUrl) {
        // If we have a user with a profile URL, use that
        if (user != null && user.getProfile_url() != null && !user.getProfile_url().isEmpty()) {
            // The user's profile URL takes priority even when sourceUrl is different, so every
            // image shown for such a user shares that one key.
            return user.getProfile_url();
        }

        // If we have a user ID, use that
        if (user != null && user.getId() > 0) {
            return "user_" + user.getId();
        }

        // If we have a source URL, use that
        if (sourceUrl != null && !sourceUrl.isEmpty()) {
            return "url_" + sourceUrl;
        }

        // Fallback: use tag name for default/generic images that might be reused
        return "default_" + tag;
    }

    @Override
    public int disposeActor(){
        // Increment taskKey so results of pending background loads are ignored
        taskKey++;

        try {
            if (texture == null) {
                return 0;
            }
            SchnopsnLog.mem("dispose Profile image " + tag);
            SchnopsnLog.registerMemObject(tag, false);

            // Release the texture reference from cache
            ProfileImageCache.release(texture);

            // Always clear our reference to the texture - cache manages cleanup
            texture = null;

            return 1;
        } catch(Exception e) {
            // Log the error but don't fail - cleanup is best-effort
            SchnopsnLog.iStrange("Error disposing ProfileImage: " + e.getMessage());
            return 0;
        }
    }

    public SchnopsnLabel getLabel() {
        return label;
    }

    public Texture getTexture() {
        return this.texture;
    }

    /**
     * Set by update(XMPPUser) and updateMe; act, getCacheKey, showDefaultImage and clickedUser
     * read it.
     */
    private XMPPUser user;

    /**
     * True while the text field replaces the label; clickedUser ignores clicks during that time.
     */
    boolean bEditing = false;
    /**
     * With editing enabled and an edit button present, label and edit clicks open the text field
     * instead of being forwarded. The listener is called and the sound plays only for a non-system
     * user, and the sound plays even when the editor opens. onClick runs for forwarded clicks
     * whether or not a user is set.
     */
    private void clickedUser(int where){
        if(bEditing) {
            return;
        }
        boolean bForward = true;
        if(editEnabled && btEdit != null && (where == CLICK_EDIT || where == CLICK_LABEL)){
            btEdit.setVisible(false);
            label.setVisible(false);
            editText.setVisible(true);
            bEditing = true;
            editText.setText(label.getText().toString());
            bForward = false;
            editText.popupKeyboard();
        }
        if(profileImageListener != null && user != null && !user.isSystem()) {
            if(bForward) {
                profileImageListener.clicked(user,where);
            }
            getAssetManager().playSound("sounds/button_press.mp3",1,false);
        }
        if(bForward) {
            onClick(where);
        }
    }

    /**
     * Empty hook that subclasses can override; it receives the same click code as the listener.
     */
    public void onClick(int where){

    }

    /**
     * Masks the pixmap to a circle: pixels closer to the centre than min(w,h)/2 − 1 are copied and
     * the rest become 0. For example, in a 100x100 pixmap the radius is 49, so corner pixel (0,0),
     * about 70.7 away, is cleared. The input is disposed on every path, and the caller owns the
     * result; it is null when an exception is caught.
     */
    public Pixmap roundPixmap(Pixmap pixmap) {

        Pixmap roundPixmap = null;
        try {
            int margin = 1;

            roundPixmap = new Pixmap(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);
            for (int x = 0; x < pixmap.getWidth(); x++) {
                for (int y = 0; y < pixmap.getHeight(); y++) {
                    float w = pixmap.getWidth() / 2f;
                    float h = pixmap.getHeight() / 2f;
                    Vector2 vector2 = new Vector2(x, y).sub(w, h);
                    float len = Math.min(w, h) - margin - vector2.len();
                    if (len > 0) {
                        roundPixmap.drawPixel(x, y, pixmap.getPixel(x, y));
                    } else {
                        roundPixmap.drawPixel(x, y, 0);
                    }
                }
            }

            pixmap.dispose();
            return roundPixmap;
        } catch(OutOfMemoryError ex) {
            SchnopsnLog.iStrange("Out of memory in roundPixmap - " + ex.getMessage());
            if (roundPixmap != null) {
                roundPixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            SchnopsnAssetManager.suggestGarbageCollection();
            throw ex;
        } catch(Exception ex) {
            SchnopsnLog.e("Error in roundPixmap", ex);
            if (roundPixmap != null) {
                roundPixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            return null;
        }
    }

    /**
     * Stretches the pixmap to 512x512 whatever its aspect ratio, so a 300x150 source is distorted.
     * The input is disposed, and a caught exception returns null.
     */
    public Pixmap scalePixmap(Pixmap pixmap) {
        Pixmap scalePixmap = null;
        try {
            scalePixmap = new Pixmap(512, 512, Pixmap.Format.RGBA8888);

            scalePixmap.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, scalePixmap.getWidth(), scalePixmap.getHeight());

            pixmap.dispose();
            return scalePixmap;
        } catch(OutOfMemoryError ex) {
            SchnopsnLog.iStrange("Out of memory in scalePixmap - " + ex.getMessage());
            if (scalePixmap != null) {
                scalePixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            SchnopsnAssetManager.suggestGarbageCollection();
            throw ex;
        } catch(Exception ex) {
            SchnopsnLog.e("Error in scalePixmap", ex);
            if (scalePixmap != null) {
                scalePixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            return null;
        }
    }

    /**
     * Returns the seconds elapsed since start, for example 1.5 for 1500 milliseconds.
     */
    private float getDelay(long start){
        long end = System.currentTimeMillis();
        float diff = (float)(end-start);
        diff = diff/1000f;
        return diff;
    }

    public int getNameLimit() {
        return nameLimit;
    }

    /**
     * The limit is applied only in the next update(XMPPUser), so it has to be set before that
     * call.
     */
    public void setNameLimit(int nameLimit) {
        this.nameLimit = nameLimit;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    /**
     * Takes effect at the next click or updateMe; a text field already open is not closed by this.
     */
    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }
}
