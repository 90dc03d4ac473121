/*
 * Drives a URL autocompletion dropdown that sits under an input field at the top of the screen.
 * show builds match groups from prefix and suffix tables, history, typed URLs, bookmarks and
 * favourites, and sorts the two pair lists so that each query matches one contiguous run. paint
 * draws the header, the rows and the scrollbar, and runs the first match pass. onTextChanged,
 * moveSelection and handlePointer update the shared selection and scroll state and push the rest
 * of the chosen entry into the field as a suggestion. commit opens the finished text, and reset
 * clears what an opening show built.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
	
	/**
	 * The owning midlet is captured once, when the singleton is created.
	 */
	private AppMidlet owner = AppMidlet.getInstance();
	// ==================================================================================================
	// =============================================== VARIABLES ========================================
	// ==================================================================================================
	
	//singleton
	private static ItemList instance = null;
	
	//components
	private InputBox field = null;
	
	//display
	private boolean active = false;
	private boolean open = false;
	/**
	 * Each rectangle is stored as x, y, width, height: frame is the header strip, titleBounds the
	 * input field and listBounds the dropdown, whose height is set only by paint.
	 */
	private short [] frame = new short[4];
	private short [] titleBounds = new short[4];
	private short [] listBounds = new short[4];
	//single
	private String prefix = null;
	/**
	 * Holds the query or, after autocomplete, the field text plus the appended suggestion; show
	 * seeds it with the current URL or an empty string so updateMatches never sees null.
	 */
	public String text =  null;
	/**
	 * Previous query, kept only to tell whether the text grew, so that autocomplete runs while
	 * typing but not while deleting.
	 */
	private String lastQuery = null ;
	/**
	 * Set by paint from the font height and reused by handlePointer to map a tap to a row.
	 */
	private int rowHeight;
	
	//commands
	private boolean needsRefresh = false;
	private boolean allVisible = true;
	/**
	 * updateMatches does nothing unless this is 1 or 2 and then sets it back to 0, so each refresh
	 * must be requested again.
	 */
	private byte refreshMode = 0;//1 = single refresh, 2 = total refresh

	
	//matches
	private Vector groups = null;
	/**
	 * Index counted across the matched rows of all groups in order; -1 means no row is selected.
	 */
	private short selected = -1;
	private short scrollOffset = 0;
	private short itemCount = 0;
	/**
	 * Stays -1 until paint computes it, and moveSelection skips scrolling while it is -1.
	 */
	private byte visibleRows = -1;
	private int dragStartY = 0;

	private ItemList() {
	}


	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static ItemList getInstance() {
		if ( instance == null){
			instance = new ItemList();
		}
		return instance;
	}


	
	// ==================================================================================================
	// =============================================== METHODS ==========================================
	// ==================================================================================================
	
	public final void show(boolean _open){
		
		// On a restricted platform the first call only shows a notice, records it in KeyState and
		// saves the config, then returns without opening anything; later calls proceed.
		if (Platform.isRestricted() && !KeyState.noticeShown){
			KeyState.noticeShown = true;
			AppMidlet.getInstance().showAlert(new String[]{StringUtil.join(Resources.getString(486), " '",
					Resources.getString(484), "'!"), Resources.getString(487)});
			AppConfig.save();
			return;
		}
		
		text = (StringUtil.isEmpty(AppMidlet.currentUrl)) ? "" : AppMidlet.currentUrl ;//make sure we don't have nulls here
		// When open, show lays out the frame, builds and sorts the groups and invalidates;
		// otherwise it only shows the field with its second argument set to 0.
		open = _open;
		try {
			
			this.field = InputBox.getInstance();
			this.field.mode = 2;
			
			// A restricted platform without a native editor falls back to the closed field, so no
			// dropdown is built.
			if (Platform.isRestricted()){
				if (this.field.hasEditor()){
					//nothing to do
				} else {
					open = false;
				}
			}
			
			if (open){
				active = true;
				
				prefix = "";
				
				lastQuery = "";
				
				owner.currentTab().getCurrentItem();

				// Example for a font height of 16: the frame is 32 + 8 + 8 = 48 pixels tall, and
				// the field sits at y 20 with height 20 and width screen minus 8.
				final int h = StringUtil.fontHeight(AppMidlet.uiFont);
				
				frame[0] = 0;
				frame[1] = 0;
				frame[2] = (short)AppMidlet.getInstance().getWidth();
				frame[3] = (short)(h * 2 + (h >> 1) + 8);
				
				titleBounds[0] = 4;
				titleBounds[1] = (short)(h + (h >> 2));
				titleBounds[2] = (short)(AppMidlet.getInstance().getWidth() - 8);
				titleBounds[3] = (short)(h + 4);
				
				// The list starts one pixel inside the field and overlaps its bottom edge by one
				// pixel.
				listBounds[0] = (short)(titleBounds[0] + 1);
				listBounds[1] = (short)(titleBounds[1] + titleBounds[3] - 1);
				listBounds[2] = (short)(titleBounds[2] - 2);
				
				this.field.setBounds(titleBounds[0], titleBounds[1], titleBounds[2], titleBounds[3]);
				this.field.show((byte) 2, (byte) 1, text, 1024, 4);
				
				// Matching is deferred to the finally block of the next paint, which runs
				// updateMatches against the seeded text.
				needsRefresh = true;
// build current items list here --------------------------------------------------------------------
				if (groups != null){
					groups.removeAllElements();
					groups = null;
				}
				// Each group is a pair of an entry array and a short array holding the first
				// matched index, the exclusive end (-1 for none) and the group type. Types 3 and 4
				// hold String[][] pairs and the others plain String arrays. Order matters: paint
				// treats index 4 as the typed-URL group, and updateMatches reads the entries of
				// group 0.
				groups = new Vector(5);
				
				groups.addElement(new Object [] { CacheManager.urlPrefixes, new short [] {-1,-1, 1}});
				groups.addElement(new Object [] { CacheManager.urlSuffixes, new short [] {-1,-1, 2}});
				
				Vector v_full = new Vector();
				Vector v_wwwed = new Vector();

				// per section: start index ; end index ; item type
				int [][] ranges = {{0, 0, 5}, {0, 0, 5}, {0, 0, 6}, {0, 0, 6}, {0, 0, 7}, {0, 0, 7}, {0, 0, 8}, {0, 0, 8}};

				// visit history
				ItemList.collectSection(NavigationBar.getInstance().recentUrls, v_full, v_wwwed, ranges, 6);

				// typed urls
				ItemList.collectSection(AppConfig.typedUrls, v_full, v_wwwed, ranges, 0);
				
				// Bookmarks are added inline rather than through collectSection, so their start
				// and end are recorded by hand around the loop.
				ranges[2][0]=v_full.size();
				ranges[3][0]=v_wwwed.size();
				
				// bookmarks
				for (int i=0;AppConfig.bookmarks != null && i<AppConfig.bookmarks.size();i++){
					ItemList.addCandidate(((BookmarkEntry)AppConfig.bookmarks.elementAt(i)).value, v_full, v_wwwed);
				}
				ranges[2][1]=v_full.size();
				ranges[3][1]=v_wwwed.size();
				
				
				// favourites
				ItemList.collectSection(Bookmarks.getBookmarkUrls(), v_full, v_wwwed, ranges, 4);

				// full_arr pairs each URL with the section type from the even rows of ranges;
				// wwwed_arr uses the odd rows.
				final String [][] full_arr = buildPairs(v_full, ranges, 0);
				
				this.groups.addElement(new Object [] { full_arr, new short [] {-1,-1, 3}});
				
				final String [][] wwwed_arr = buildPairs(v_wwwed, ranges, 1);
				
				this.groups.addElement(new Object [] { wwwed_arr, new short [] {-1,-1, 4}});
				
				// Typed URLs are copied unsorted; updateMatches only ever shows this group whole,
				// and only on empty input.
				String [] th_rec = new String [AppConfig.typedUrls.size()];
				AppConfig.typedUrls.copyInto(th_rec);
				
				this.groups.addElement(new Object [] { th_rec, new short [] {-1,-1, 5}});
				
				// sort both lists, using copies as merge buffers
				{
					// dst and dst2 are scratch copies, and sortPairs sorts full_arr and wwwed_arr
					// in place, which works because the groups already hold those same arrays. The
					// www list is compared from index 4, which matches how updateMatches searches
					// it.
					String [][] dst = new String[full_arr.length][2];
					String [][] dst2 = new String[wwwed_arr.length][2];
					
					System.arraycopy(full_arr, 0, dst, 0, dst.length);
					System.arraycopy(wwwed_arr, 0, dst2, 0, dst2.length);

					ItemList.sortPairs(dst, full_arr, 0, dst.length, 0, 0);
					ItemList.sortPairs(dst2, wwwed_arr, 0, dst2.length, 0, 4);
				}

				owner.invalidate(2359418);
			} else {
				this.field.show((byte) 2, (byte) 0, text, 1024, 4);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Closes the dropdown and clears the match state; it expects groups to have been built by an
	 * opening show.
	 */
	public final void reset() {
		AppMidlet.keyTarget = 0;
		
		this.open = false;
		active = false;
		field.reset();
		AppMidlet.screenStates[1] = AppMidlet.screenStates[0];
		
		text = null;
		
		prefix = null;
		lastQuery = null;
		
		groups.removeAllElements();
		groups = null;
		selected = -1;
		scrollOffset = 0;
		itemCount = 0;
		visibleRows = -1;
		refreshMode = 0;

		// Dropping the cached overlay strip makes paint rebuild it at the current screen width.
		owner.icons[6] = null;
	}



	/**
	 * Draws nothing until show opens the list. It paints at zero translation and restores the
	 * caller's translation afterwards. It draws the header, optionally fills the area below it,
	 * then the matched rows. Errors are swallowed, and the finally block runs any pending first
	 * match.
	 */
	public final void paint(Graphics2 o, boolean drawCommands){
		if (!active) return;
		try {
			
			final int [] colors = AppConfig.colors;
			
			final int old_tx = o.translateX;
			final int old_ty = o.translateY;
			
			o.setTranslation(0,0);
			
			byte font = owner.currentTab().getCurrentItem().font;
			// A font of -1 on the current item falls back to the UI font.
			font = (font != -1) ? font : AppMidlet.uiFont;

			final int h = StringUtil.fontHeight(font);
			
//- wipe out the bckgnd
			o.setFont(font);

			o.setStrokeStyle(29);

			o.pushClip();
			o.clipRect(frame[0], frame[1], frame[2], frame[3] + 20);
			o.fillGradient(colors, frame[0], frame[1], frame[2], frame[3], 152, 10);
			// The top two border lines use colours 162 and 163, and the bottom three use 164 to
			// 166.
			for (int i=0; colors != null && i<2; i++){
				o.setColor(colors[162 + i]);
				o.drawLine(frame[0],frame[1] + i,frame[0] + frame[2] - 1,frame[1] + i);
			}
			for (int i=0; colors != null && i<3; i++){
				o.setColor(colors[164 + i]);
				o.drawLine(frame[0],frame[1] + frame[3] - 3 + i,frame[0] + frame[2] - 1,frame[1] + frame[3] - 3 + i);
			}
			
			o.setColor(colors[185]);
			
			final int tx_offset = 4 + StringUtil.getFontPadding(font);
			o.drawString(Resources.getString(36), titleBounds[0] + tx_offset, frame[1] + (h >> 2) - 2, titleBounds[2] - (tx_offset << 1), titleBounds[3] - 4, 1, 2);

//- done
			
			AppMidlet.getInstance().paintBackground(o, frame[0], frame[1], frame[2], frame[3]);
			
			o.popClip();
			
//- softkeys
			if (drawCommands){
				final int top = frame[1] + frame[3];
				final int left = 0;
				final int width = AppMidlet.getInstance().getWidth();
				final int height = AppMidlet.getInstance().screenBottom - top;

				final int color = AppConfig.colors[151];
				
				// With image fill, a 5-pixel strip with alpha 166 is built once, cached in
				// owner.icons[6] and tiled down to screenBottom under a clip; any failure there is
				// ignored so the rest still paints.
				if ( Platform.useImageFill()){
					
					try {
						if (owner.icons[6] == null){
							final Image temp = Image.createImage(width,5);
							final Graphics g = temp.getGraphics();
							
							g.setColor(color);
							g.fillRect(0,0,width,5);
							
							owner.icons[6] = StringUtil.withAlpha(166, temp);
						}
						
						int c_y = top;
						final int max_y = top + height;
						
						o.pushClip();
						o.clipRect(0,top,width,height);
						// Looping while c_y <= max_y lets the last partial strip reach the bottom
						// edge; the clip trims the overflow.
						while (c_y <= max_y) {
							o.drawImage(owner.icons[6],0,c_y,Graphics.TOP | Graphics.LEFT);
							c_y += owner.icons[6].getHeight();
						}
						o.popClip();
						
					} catch (Throwable e){
						//ignore
					}
				} else {
					o.pushClip();
					o.clipRect(left, top, width, height);
					o.setColor(color);
					o.fillRect(left, top, width, height);
					o.popClip();
				}
			}
			
			//paint items here
			if (itemCount > 0){

				rowHeight = StringUtil.fontHeight(font) +2;
				
				final int textOffHorizontal = 2;
				final int iconSize = 12;
				
				int curItem = 0;
				
				final int startX = listBounds[0] + textOffHorizontal;
				int maxWidth = listBounds[2] - (textOffHorizontal << 1);
				int maxHeight = 0;
				int fromHeight = listBounds[1] + 2;
				
				// compute maximal height
				if (Hud.isVisible()){
					// The list stops 6 pixels above the HUD when it is visible, otherwise 6 pixels
					// above the screen bottom.
					maxHeight = Hud.getInstance().getTop() - listBounds[1] - 6;
				} else {
					maxHeight = AppMidlet.getInstance().screenBottom - listBounds[1] - 6/*paddings,etc*/;
				}
				
				// compute visible items size
				visibleRows = (byte)(maxHeight / rowHeight);
				// Example: with a font height of 14 the row height is 16; with 100 pixels free,
				// visibleRows is 6, and with 10 matches the list is 6 * 16 + 4 = 100 pixels tall
				// and not fully visible, so 4 pixels go to the scrollbar.
				listBounds[3] = (short)(Math.min(itemCount, visibleRows) * rowHeight + 4);
				
				// check if we need scroll indicator
				allVisible = (itemCount <= visibleRows);
				final int indicatorSize = 4;
				// make room for indicator - it will be shown only if we have more items to show
				if (!allVisible){
					maxWidth -= indicatorSize;
				}
				
// paint complete element and borders
				
				o.pushClip();
				o.clipRect(listBounds[0], listBounds[1], listBounds[2], listBounds[3]);
				
				// background
				o.setColor(AppConfig.colors[176]);
				o.fillRect(listBounds[0], listBounds[1] +1, listBounds[2], listBounds[3]-2);
				
				// bottom shadow
				o.drawLine(listBounds[0]+1, listBounds[1]+listBounds[3]-1,listBounds[0]+listBounds[2]-2,listBounds[1]+listBounds[3]-1);
				
// paint groups				
				for (int i=0; i<groups.size();i++){
					
					// curItem is the global row index across groups, compared with scrollOffset
					// and selected; rows past the visible area are still iterated but cut off by
					// the clip.
					final short[] group_indexes = (short[])((Object [])groups.elementAt(i))[1];
					
					String [] strs = null;
					String [][] strs2 = null;
					
					if (group_indexes[2] != 3 && group_indexes[2] != 4) {
						strs = (String [])((Object [])groups.elementAt(i))[0];
					} else {
						strs2 = (String [][])((Object [])groups.elementAt(i))[0];
					}
					
					// A group shows its rows from first up to end - 1; -1 or an empty range
					// contributes nothing.
					final int items_c = (group_indexes[0] == -1 || group_indexes[1] <= group_indexes[0]) 
						? 0 : (group_indexes[1] - group_indexes[0]);
						
					if (items_c > 0){
						// skip whole groups above the scroll offset
						if (curItem + items_c <= scrollOffset) {
							curItem += items_c;
							continue;
						}
						
						int k = group_indexes[0];
						while (k < group_indexes[1]){
							
							if (curItem >= scrollOffset){
								o.setColor(colors[174]);
								
								// The selected row gets a gradient from colour 177, edge lines in
								// 176 and text in 175; other rows use 174.
								if (selected == curItem){
									o.fillGradient(colors, startX, fromHeight + 1, maxWidth, rowHeight -2, 177, 7);
									
									o.setColor(colors[176]);
									o.drawLine(startX + 1,fromHeight,startX + maxWidth -2,fromHeight);
									
									o.setColor(colors[176]);
									o.drawLine(startX + 1,fromHeight + rowHeight -1,startX + maxWidth -2,fromHeight + rowHeight -1);
									
									o.setColor(AppConfig.colors[175]);
								}
								
								final String text = ( strs == null ) ? strs2[k][0] : strs[k];
								// Suffix rows (type 2) are drawn after prefix, which updateMatches
								// sets to the query; typing "example." with a suffix entry "com"
								// shows "example.com".
								final String text2 = (group_indexes[2] == 2) ? prefix + text : text;
								
								o.pushClip();
								
								// An icon goes on pair rows whose section type is not "8" and on
								// every row of the typed-URL group at index 4; the text clip is
								// narrowed by the icon width so the text stops before it.
								boolean addIcon = strs2 != null && !strs2[k][1].equals("8") || 
										i == 4;
								
								o.clipRect(startX, listBounds[1], (addIcon) ? (maxWidth - (iconSize + textOffHorizontal)) : maxWidth - textOffHorizontal, listBounds[3]);
								
								o.drawString(text2, startX + textOffHorizontal, fromHeight + 2);
								
								if (addIcon){
									
									// bounds for icon
									o.clipRect(startX, listBounds[1], maxWidth - textOffHorizontal, listBounds[3]);
									
									// Image 55 is used for rows of section type "7", and image 56
									// for typed-URL rows and the other pair sections.
									final Image icon = Resources.getImage((i != 4 && (strs2 == null || strs2[k][1].equals("7"))) ? 55 : 56);
						
									final int posX = startX + maxWidth - (iconSize + textOffHorizontal);
									// Centres the icon: with a row height of 16 and an icon of 12
									// it sits 2 pixels below the row top.
									final int posY = fromHeight + ((rowHeight - iconSize) >> 1);
					
									o.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(), posX, posY, Graphics.TOP | Graphics.LEFT);
								}
								
								o.popClip();
								
			                    fromHeight += rowHeight;
							}
							
							curItem++;
							k++;
						}							

					}

				}
				
				// list needs indicator
				if (!allVisible){

					// The scrollbar is inset 3 pixels at the top and bottom, and a negative offset
					// is passed as 0.
					Board.drawScrollbar(o, listBounds[0] + listBounds[2] - indicatorSize, listBounds[1] + 3, 
							indicatorSize, listBounds[3] -6, itemCount, visibleRows, (scrollOffset < 0) ? 0 : scrollOffset, 
									AppConfig.colors[176], 0);
					
				}
				AppMidlet.getInstance().paintBackground(o, listBounds[0], listBounds[1] + 1, listBounds[2], listBounds[3] -1);
				
				o.popClip();
 
			} // endof list visible
			
			
			o.setTranslation(old_tx, old_ty);
						
		} catch (Throwable e){
			// painting errors are ignored
		} finally {
			o.popClip();
			// The first paint after an opening show runs updateMatches in mode 1 and then clears
			// the selection, so the list appears with nothing preselected.
			if(needsRefresh){
				refreshMode = 1;
				updateMatches();
				selected = -1;
				needsRefresh = false;
				
				owner.refreshScreen();
			}
		}
	}

	/**
	 * Returns false only for taps inside the field, so the input box handles them. Events on a
	 * non-empty list are handled here (type 0 selects a row, type 1 scrolls), and events elsewhere
	 * are consumed with true while the list is active.
	 */
	public final boolean handlePointer(int x, int y, int type){
		if (!active) return false;
		if (StringUtil.inRect(x, y, titleBounds[0], titleBounds[1],  titleBounds[2], titleBounds[3])){
			return false; // pass pointer event to the input field
		} else if ( itemCount > 0 && StringUtil.inRect(x, y, listBounds[0], listBounds[1], listBounds[2], listBounds[3])){
			switch (type){
			case 0:
				// pressed
				dragStartY = y; // reset drag now until dragged event is triggered
				
				int temp_selected = -1;
				
				int offx = x;
				int offy = y;
				
				int from = listBounds[1] +2; // paddings
				
				// Maps the tap to a visible row by stepping rowHeight down from 2 pixels below the
				// list top; the third row at offset 4 selects 4 + 2 = 6, and then the suggestion
				// is refreshed.
				for (int ii=0;ii<visibleRows;ii++){
					if ( StringUtil.inRect( offx, offy, listBounds[0] , from, listBounds[2], rowHeight)){
						temp_selected = ii;
						break;
					}
					from += rowHeight;
				}
			
				if (temp_selected != -1){
					selected = (short)(scrollOffset + temp_selected);
					updateCompletion();
				}
				
				break;
			case 1:
				// dragged

				if ( itemCount <= visibleRows){
					//ignore - we have all items visible
				} else {
					// Once the pointer has moved at least 6 pixels, a positive delta increments
					// scrollOffset and a negative one decrements it, one row per event, bounded so
					// the last row stays at the bottom; the selection is then pulled back inside
					// the visible window.
					final boolean incLevelIndex = ((y - dragStartY) > 0);
					
					// drag distance must be at least 6 pixels
					if (Math.abs(y - dragStartY) >= 6){
						
						if ( incLevelIndex && ((scrollOffset + visibleRows) < ( itemCount))){
							scrollOffset++;
						}
						
						if (!incLevelIndex && scrollOffset > 0 ) scrollOffset--;
						
						// keep the selection inside the visible rows
						if (selected < scrollOffset){
							selected = scrollOffset;
							updateCompletion();
						} else
						if (selected >= (scrollOffset + visibleRows)){
							selected = (short)(scrollOffset + visibleRows - 1);
							updateCompletion();
						}
						
						// Moving the anchor only after a step means each further 6 pixels scrolls
						// one more row.
						dragStartY = y;
					}
				}
				break;
			}
			AppMidlet.getInstance().invalidate(2359296);
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * Runs the match pass, which selects the first row if any, then autocompletes only if the text
	 * grew. Going from "exa" to "ex" leaves the suggestion cleared and therefore no row selected.
	 */
	public final void onTextChanged(final String s){
		
		final int pos = lastQuery.length();
		lastQuery = s;
		text = s;
		refreshMode = 1;
		
		field.setSuggestion("");
		
		updateMatches();
		
		if (text.length() > pos) {// only complete while the text grows
			autocomplete(s);
		}
		
		if (field.suggestion == null || field.suggestion.length() == 0){
			selected = -1;
		}
		
		owner.invalidate(2359296);
	}

	
	private void autocomplete(final String str){
		if (selected != -1 && selected < itemCount){
			int sel = selected;
			Object [] txt = null;
			int c=0;
			// find the group holding the selected item
			while (true){
				if (groups != null && c < groups.size()){
					final short[] group_indexes = (short[])((Object [])groups.elementAt(c))[1];
					final int items_c = (group_indexes[0] == -1 || group_indexes[1] <= group_indexes[0]) 
						? 0 : (group_indexes[1] - group_indexes[0]);
						
					if (items_c > 0){
						if (sel <= (items_c -1)){
							if (group_indexes[2] == 3 || group_indexes[2] == 4){
								final String [][] strs = (String [][])((Object [])groups.elementAt(c))[0];
								// Pair groups parse the section type from the pair, and plain
								// groups put the group type in both slots; only the second slot is
								// read below.
								txt = new Object [] {strs[group_indexes[0] + sel][0], new int[]{Integer.parseInt(strs[group_indexes[0] + sel][1]), group_indexes[2]} };
							} else {
								final String [] strs = (String [])((Object [])groups.elementAt(c))[0];
								txt = new Object [] { strs[group_indexes[0] + sel], new int[]{group_indexes[2], group_indexes[2]} };
							}
							break;
						} else {
							sel -= items_c;
							c++; //next group
						}
					} else {
						c++; //next group
					}
				} else {
					break;
				}
			}
			final String s = (String)txt[0];
			final int pos = ((int[])txt[1])[1];
			final int field_offset = str.length() + ((pos == 4) ? 4 : 0);
			// A suffix entry (group type 2) is offered whole rather than cut at the typed length.
			final String str2 = (pos == 2) ? s : s.substring(field_offset, s.length());
			
			field.setSuggestion(str2);
			text = field.getText() + str2;
			owner.invalidate(262144);
		} else {
			field.setSuggestion("");
		}
	}
	
	private void updateCompletion() {
		autocomplete(field.getText());
	}


	/**
	 * Moving up from no selection wraps to the last row, and moving down past the last row returns
	 * to no selection (-1). With an empty list it only requests mode 1 for the next updateMatches.
	 */
	public final void moveSelection(final boolean up) {
		if (up){
			if (selected == -1 && itemCount == 0){
				refreshMode = 1;
			} else {
				selected--;
				if (selected == -2) {
					selected = (short)(itemCount - 1);
				}
			}
		} else {
			if (selected == -1 && itemCount == 0){
				refreshMode = 1;
			} else {
				selected++;
				if (selected == itemCount) {
					selected = -1;
				}
			}
		}
		
		if ( visibleRows != -1 && selected != -1 ) {
			// check if we need to act scroll up/down
			if ((selected - scrollOffset) > (visibleRows -1)){
				scrollOffset = (short)(selected - (visibleRows -1));
			} 
			
			if (selected < scrollOffset) {
				scrollOffset = selected;
			}
		} else if (selected == -1) {
			scrollOffset = 0;
		}
		updateCompletion();
		AppMidlet.getInstance().invalidate(2359296);
	}


	public final void commit(final String str, final int target) {
		final String candidate = str.trim();
		if (StringUtil.isEmpty(candidate)){
			return;
		}
		
		String url = candidate;
		if (!StringUtil.isEmpty(candidate)){
			if (url.startsWith("http://")) {
				url = url.substring(7);
			}
			
			if (url.startsWith("https://")) {
				url = url.substring(8);
			}
			
			if (StringUtil.isUrl(url)){
				AppMidlet.addToHistoryList(url, AppConfig.typedUrls);
			}
			
		}
		
		PageStack pg = null;
		
		if (target == 0){
			pg = owner.currentTab();
		} else if (target == 1){
			pg = owner.openStartPageTab();
		}
		
		// The second argument is 1 when the text has a scheme and 0 otherwise.
		owner.openUrlInPage(candidate, ((candidate != null && StringUtil.hasScheme(candidate)) ? 1 : 0), -1, pg);
	}


	/**
	 * Fills a pair array as long as the whole vector: start 0 walks the even rows of ranges and 1
	 * the odd rows. Each index in a section's start-to-end range gets its URL and the section type
	 * as a string; sections with equal bounds are skipped.
	 */
	private static String[][] buildPairs(final Vector v, final int[][] ranges, final int start) {
		final String [][] pairs = new String [v.size()][2];
		for (int i=start;i<ranges.length;i=i+2){
			if (ranges[i][0] == ranges[i][1]) continue;
			for (int ic1=ranges[i][0];ic1<ranges[i][1];ic1++){//iterate
				pairs[ic1][0] = (String)v.elementAt(ic1);
				pairs[ic1][1] = String.valueOf(ranges[i][2]);
			}
		}
		return pairs;
	}

	/**
	 * Recomputes each group's match range for the current text, then the total row count. The
	 * prefix search relies on sorted entries so that all matches form one run: the first match
	 * opens it and the first later non-match closes it.
	 */
	private void updateMatches() {
		if (refreshMode == 1 || refreshMode == 2){
			
			prefix = text;
			
			final int l = text.length();
			
			int i=0;
			for (;i<groups.size();i++){

				final Object [] group = (Object [])groups.elementAt(i);
				
				final short [] group_indexes = (short[])group[1];
				
				switch (group_indexes[2]){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
		
					final String s = text;
					int f_i = -1, l_i = -1;
					final String [] strs;
					final String [][] strs2;
					if (group_indexes[2] == 3 || group_indexes[2] == 4) {
						strs = null;
						strs2 = (String [][])group[0];
					} else {
						strs = (String [])group[0];
						strs2 = null;
					}
					final int max = (strs == null) ? strs2.length : strs.length;
					
					// Prefix search applies to types 3 and 4, and to type 1 only while the input
					// is shorter than two characters; all other cases go to the else branch.
					if ((group_indexes[2] != 2 && group_indexes[2] != 5) && (group_indexes[2] != 1 || l < 2)){
						// type 4 entries are matched after their leading "www."
						final int ptr = (group_indexes[2] == 4) ? 4 : 0;
						
						for (int _i=0;_i<max;_i++){
							final String x = (strs == null ) ? strs2[_i][0] : strs[_i];
							// type 4 entries only match input shorter than the skipped part
							if (f_i == -1 && ( x.length() - ptr ) >= l && l != 0 && x.startsWith(s, ptr)
									&& (group_indexes[2] != 4 || l < ptr && !x.startsWith(s))) {
								f_i = _i;
							}
							if (f_i != -1 && ((x.length() - ptr) < l || !x.startsWith(s, ptr))){
								l_i = _i;
								break;
							}
						}
						
						// If no later entry breaks the run, it extends to the end of the array.
						if (f_i != -1) {
							if (l_i == -1){
								l_i = max;
							}
						}
						
						group_indexes[0] = (short)f_i;
						group_indexes[1] = (short)l_i;
						
					} else {
						
						// The suffix group is shown whole when the input looks like a URL ending
						// in a dot and does not equal an entry of group 0, so "example." lists
						// every suffix; otherwise it is hidden below.
						if (group_indexes[2] == 2 && StringUtil.isUrl(s) && (s.charAt(l -1) == '.')) {
							
							// check if the text is an entry of the first group
							boolean found = false;
							
							final String [] xarr = (String [])((Object [])groups.elementAt(0))[0];

							if (!StringUtil.isEmpty(s)) {
								for (int tempj=0; tempj<xarr.length; tempj++) {
									if (StringUtil.sameText(xarr[tempj], s.trim())) {
										found = true;
										break;
									}
								}
							}
							
							if (!found){
								// show the whole group
								group_indexes[0] = (short)0;
								group_indexes[1] = (short)max;
								continue;
							}
						}
						
						// The typed-URL group (type 5) is shown whole only on empty input; type 2
						// and type 1 with two or more characters are hidden.
						if (!(group_indexes[2] == 5 && l == 0)){
							group_indexes[0] = -1;
							group_indexes[1] = -1;
							continue;
						} else {
							group_indexes[0] = (short)0;
							group_indexes[1] = (short)max;
						}
					}
				}	
			}
			
			short old_items_c = itemCount;
			
			int groups_tot_items = 0;
			int j=0;
			for (;groups != null && j<groups.size();j++){
				short[] group_indexes = (short[])((Object [])groups.elementAt(j))[1];
				
				int items_c = (group_indexes[0] == -1 || group_indexes[1] <= group_indexes[0]) 
					? 0 : (group_indexes[1] - group_indexes[0]);
				if (items_c > 0){
					groups_tot_items += items_c;
				}
				
			}
			itemCount = (short)groups_tot_items;
			
			// Mode 1 preselects the first row, while mode 2 clears the selection and scrolls to
			// the top. An empty result clears the selection, and a falling count requests an extra
			// invalidate with a different code.
			if (itemCount > 0) {
				if (refreshMode == 2 ) {
					selected = -1;
					scrollOffset = 0;
				} else {
					selected = 0;
				}
				
				owner.invalidate(2359296);
			}
			if (itemCount == 0) {
				selected = -1;
			}
			if (itemCount < old_items_c){
				owner.invalidate(2359418);
			}
			refreshMode = 0;
		}
	}


	/**
	 * Records the section's start and end positions in both output lists around adding each
	 * element of src; base selects the full-list row and base + 1 the www row. A null or empty src
	 * leaves its ranges at 0..0, so buildPairs skips it.
	 */
	private static void collectSection(final Vector src, final Vector dst_full, final Vector dst_www, final int[][] ranges, final int base) {
		
		if ( src == null || src.size() == 0 ){
			return;
		}
		
			ranges[base][0]=dst_full.size(); // section start
			ranges[base+1][0]=dst_www.size(); // section start
			
			int i=0;
			while (i < src.size()) {
				addCandidate((String)src.elementAt(i), dst_full, dst_www);
				i++;
			}
			ranges[base][1]=dst_full.size();
			ranges[base+1][1]=dst_www.size();

	}

	private static void addCandidate(final String str, final Vector dst_full, final Vector dst_www){

		if (StringUtil.isEmpty(str) || str.length() <= 2 || str.length() > 2048){
			return;
		}
		
		final boolean is_www = "http://".equals((str.length() >= 7) ? str.substring(0, 7).toLowerCase() : null);
		
		final String item_to_add = (is_www) ? str.substring(7, str.length()) : str ;
		
		if (StringUtil.isEmpty(item_to_add)){
			return;
		}
		
		if (!dst_full.contains(item_to_add)){
			dst_full.addElement(item_to_add);
		}
		
		// add also www only domain
		// example:
		// http://www.example.com
		// will add
		// www.example.com
		if ( item_to_add.length() > 5 && item_to_add.charAt(3) == '.' && !dst_www.contains(item_to_add)){
			// Only entries longer than 5 characters whose fourth character is a dot reach this
			// list, whatever their first three characters are.
			dst_www.addElement(item_to_add);
		}
		
	}

	/**
	 * Sorts dest by the first column of each pair, compared from character index from, using src
	 * as a merge buffer that must start as a copy of dest. Ranges under 7 elements use insertion
	 * sort; larger ones sort each half into the other array, flipping off at each level, and merge
	 * back. Halves already in order are copied straight across, and equal keys keep their order
	 * because the merge prefers the left half.
	 */
	private static void sortPairs(final String [][] src, final String [][] dest, final int low, final int high, final int off, final int from) {
		final int length = high - low;

		// Insertion sort on smallest arrays
		if (length < 7) {
			for (int i=low; i<high; i++)
				for (int j=i; j>low &&
				compareFrom(dest[j-1][0], dest[j][0], from)>0; j--)
					swap(dest, j, j-1);
			return;
		}

		// Recursively sort halves of dest into src
		final int destLow  = low;
		final int destHigh = high;
		final int srcLow = low + off;
		final int srcHigh = high + off;
		// For the range 0 to 10, mid is 5, so the halves are 0..4 and 5..9.
		final int mid = (srcLow + srcHigh) >> 1;
		
		sortPairs(dest, src, srcLow, mid, -off, from);
		sortPairs(dest, src, mid, srcHigh, -off, from);

		// If the halves are already in order, just copy from src to dest.
		if (compareFrom(src[mid-1][0], src[mid][0], from) <= 0) {
			System.arraycopy(src, srcLow, dest, destLow, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		for(int i = destLow, p = srcLow, q = mid; i < destHigh; i++) {
			if (q>=srcHigh || p<mid && compareFrom(src[p][0], src[q][0], from)<=0)
				dest[i] = src[p++];
			else
				dest[i] = src[q++];
		}
	}

	/**
	 * Swaps s1[a] with s1[b].
	 */
	private static void swap(final String [][] s1, final int a, final int b) {
		final String [] t = s1[a];
		s1[a] = s1[b];
		s1[b] = t;
	}
	
	// compares two strings starting at the given character index
	private static int compareFrom(String str1, String str2, int from) {
		final int l1 = str1.length();
		final int l2 = str2.length();
	
		final int lim = Math.min(l1, l2);
		
		
		int k = from;
		
		while (k < lim) {
			char c1 = str1.charAt(k);
			char c2 = str2.charAt(k);
			if (c1 != c2) {
				return c1 - c2;
			}
			k++;
		}
		return l1 - l2;
	}
	
}
