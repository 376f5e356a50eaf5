/*
 * Lets the user draw over a photo and returns the edited image as JPEG bytes. onCreate reads the
 * intent into fields. initActivityData then turns them into picData from one of four sources: raw
 * bytes, a blob file Uri, a form field's Base64 default, or a stored form value. It wraps the
 * bytes in a MyDrawView, and initPaintActions builds the overlay controls. The popup menus change
 * the drawing mode, color, stroke style or text style on that view, and initPaintActions is rerun
 * so the overlay matches. saveAndReturn writes the image back to the source it came from and
 * finishes with the result.
 */
package cydania.g360.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.MyDrawView;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.ColorPickerDialog;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.FileHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.io.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

public class ActPhotoEdit extends ActMoment
{
	public final static String ACTTAG = "ACTIVITY";

	/**
	 * Container for the drawing view; initGui creates it empty and initActivityData adds myDraw to
	 * it.
	 */
	private LinearLayout picLL;
	/**
	 * Strip of tool buttons at the top right; initPaintActions empties and refills it every time
	 * it runs.
	 */
	private LinearLayout actionLL;
	private MyDrawView myDraw;
	/**
	 * Label at the top left that shows the current mode's name next to a dot in the current color.
	 */
	private TextView actionInfoText;
	/**
	 * Stored form value whose id matches v_oid; set only on the stored-value path of
	 * initActivityData.
	 */
	private Value value;
	/**
	 * Image bytes handed to the drawing view; taken straight from the PHOTOBYTES byte-array extra
	 * when there is one.
	 */
	private byte[] picData;
	/**
	 * File contents read through the Uri passed under PHOTOBYTES when an ENTITYBLOB id is also
	 * present.
	 */
	private byte[] entityBlobContent;
	private UUID entityBlobId;
	/**
	 * Form instance id, from the NEXTSTATE extra, used to look up the form description or its
	 * values.
	 */
	private UUID valRef_oid;
	private UUID v_oid;
	private UUID struct_oid;
	/**
	 * Field description resolved on the default-image path; showEditMenu reads its infotext node.
	 */
	private ValueDescription vd;
	/**
	 * From EDITMODE; when true, the image comes from the field description's default instead of a
	 * stored value.
	 */
	private boolean loadFromDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A byte-array PHOTOBYTES extra has top priority; the other extras are read only when it
		// is missing.
		picData = getIntent().getByteArrayExtra("PHOTOBYTES");

		if(picData == null)
		{
			Bundle extras = getIntent().getExtras();

			// The same PHOTOBYTES key can carry a Uri instead of bytes. It is taken as a blob file
			// only when an ENTITYBLOB id is also present.
			if(extras.getSerializable("ENTITYBLOB") != null && extras.getParcelable("PHOTOBYTES") != null)
			{
				entityBlobId = (UUID) extras.getSerializable("ENTITYBLOB");
				entityBlobContent = FileHelper.readFileByUri(this, (Uri) extras.getParcelable("PHOTOBYTES"));
			}
			else
			{
				// Form-value mode: each id is copied only when present, so missing extras leave
				// the field null.
				if(extras.getSerializable("NEXTSTATE") != null)
					valRef_oid = (UUID) extras.getSerializable("NEXTSTATE");

				if(extras.getSerializable("VALUE") != null)
					v_oid = (UUID) extras.getSerializable("VALUE");

				if(extras.getSerializable("STRUCTVALUE") != null)
					struct_oid = (UUID) extras.getSerializable("STRUCTVALUE");

				loadFromDefault = extras.getBoolean("EDITMODE");
			}
		}

		// The extras are read before the base class's onCreate, so the fields are already set if
		// that setup calls the init methods below.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getActivityName()
	{
		return getString( R.string.Menu_State );
	}

	@Override
	public void onBackPressed()
	{
		// Unsaved strokes open a save-or-discard dialog instead of leaving, so drawing is never
		// lost silently.
		if(myDraw.isChanged())
		{
			SaveDataWarningDialog.newInstance(this).show(getSupportFragmentManager(), "fragment_savewarning");
		}
		else
		{
			super.onBackPressed();
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// The platform menu is cleared and the custom popup is shown under the options button
		// instead; returning true lets the menu event go ahead.
		menu.clear();

		final View v = findViewById(R.id.LLABOptions);
		showMenu(v);

		return true;
	}

	@Override
	protected void initGui(int pageType)
	{
		// Builds a RelativeLayout where the picture fills the width and the two strips sit at its
		// top edge. Children added later are drawn above earlier ones, so the strips float over
		// the image.
		picLL = new LinearLayout(this);
		actionLL = new LinearLayout(this);
		actionLL.setLayoutParams( new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		actionLL.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		LinearLayout actionInfoLL = new LinearLayout(this);
		actionInfoLL.setPadding(10, 10, 10, 10);

		// The mode label gets a rounded orange background and centered bold text; its color dot is
		// added later by initPaintActions.
		actionInfoText = new TextView(this);;
		actionInfoText.setBackgroundResource(R.drawable.bg_orange_round);
		actionInfoText.setPadding(10, 5, 10, 5);
		actionInfoText.setTextAppearance(this, R.style.myTextViewStyleBold);
		actionInfoText.setGravity(Gravity.CENTER);

		actionInfoLL.addView(actionInfoText);

		// The container layout has to be set before LLMainBody can be looked up.
		setContentView(R.layout.layoutcontainer);

		LinearLayout mainBody = (LinearLayout) findViewById(R.id.LLMainBody);

		actionInfoLL.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout rl = new RelativeLayout(this);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		picLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rl.addView(picLL, rlp);

		rlp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(actionLL, rlp);

		rlp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addView(actionInfoLL, rlp);

		mainBody.addView(rl);
	}

	@Override
	protected void initMenu()
	{
		//Menu
		ImageView actionBarHome = (ImageView)findViewById(R.id.ABImageHome);
		actionBarHome.setImageResource(R.drawable.ic_arrow_left_bold_circle_white_48dp);

		View homeLayout = findViewById(R.id.LLABHome);
		// Home calls onBackPressed so it goes through the same unsaved-changes check as the back
		// key.
		homeLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		View optButton = findViewById(R.id.LLABButton2);
		optButton.setVisibility(View.VISIBLE);
		// The second action-bar button saves the image and finishes right away, without asking.
		optButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				saveAndReturn();
			}
		});

		// The info button and both extra action slots are hidden; this screen uses only home, save
		// and options.
		View infoLayout = findViewById(R.id.LLABInfo);
		infoLayout.setVisibility(View.GONE);

		View optLayout = findViewById(R.id.LLABOptions);
		optLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				showMenu(v);
			}
		});

		View actionLayout = findViewById(R.id.LLABAction2);
		actionLayout.setVisibility(View.GONE);

		actionLayout = findViewById(R.id.LLABAction1);
		actionLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initActivityData()
	{	

		// Picks the image source by priority: bytes from the intent, then blob file contents, then
		// the field's default, then the stored value.
		if ( picData == null )
		{
			if ( entityBlobContent != null )
			{
				picData = entityBlobContent;
			}
			else if ( loadFromDefault )
			{
				FormInstance fi = DaoFactory.getInstance().createFormInstanceDao().getById( valRef_oid );

				// A field nested in a structure is found through its parent's description
				// (struct_oid), then by v_oid inside it; a top-level field is found by v_oid
				// directly.
				if ( struct_oid == null )
					vd = FormDataHandler.getInstance().getFormDescriptionAndInit(this, fi.getFd_oid()).getValueDescriptionById( v_oid );
				else
					vd = FormDataHandler.getInstance().getFormDescriptionAndInit(this, fi.getFd_oid()).getValueDescriptionById( struct_oid ).getStructVDById( v_oid );

				// Both the default and the stored value hold the image as Base64 text, which is
				// decoded to bytes here.
				picData = Base64Coder.decode( vd.getVdDefault() );
			}
			else
			{
				List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId( valRef_oid );

				if ( values != null && values.size() > 0 )
				{
					// Linear search for the value with id v_oid. If none matches, value stays
					// null, picData stays null, and the drawing view gets null bytes.
					for ( Value value : values )
					{
						if ( value.getId().equals( v_oid ) )
						{
							this.value = value;
							break;
						}
					}
				}

				if ( value != null )
					picData = Base64Coder.decode( value.getValue() );
			}
		}

		// The drawing view is created only now, after picData is settled, and stretches to fill
		// the container.
		myDraw = new MyDrawView( this , picData , 3 );

		myDraw.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		myDraw.setStretchToFullSize( true );
		picLL.setGravity( Gravity.CENTER );
		picLL.addView( myDraw );

		// The tool strip reads myDraw's mode and color, so it must be built after myDraw exists.
		initPaintActions();
	}

	/**
	 * Rebuilds the overlay strip for the current mode. Order: mode chooser, then a settings button
	 * only in mode 1 (line style) or mode 4 (text size), then color picker, then clear. It also
	 * updates the mode label and color dot. Every mode or color change calls it again.
	 */
	private void initPaintActions()
	{
		actionLL.removeAllViews();

		View actionView = ViewHelpers.getOptionItem( this , R.drawable.ic_pencil_white_24dp , getCustomString( R.string.Menu_Details ) );

		actionView.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v )
			{
				showPaintModeMenu( v );
			}
		});

		actionLL.addView( actionView );

		// mode 1: freehand drawing
		if ( myDraw.getMode() == 1 )
		{
			actionView = ViewHelpers.getOptionItem( this , R.drawable.ic_settings_white_36dp , getCustomString( R.string.Menu_Details ) );

			actionView.setOnClickListener( new View.OnClickListener() 
			{
				@Override
				public void onClick( View v )
				{
					showLinePickerMenu( v );
				}
			});

			actionLL.addView( actionView );
		}

		// mode 4: text
		if ( myDraw.getMode() == 4 )
		{
			actionView = ViewHelpers.getOptionItem( this , R.drawable.ic_settings_white_36dp , getCustomString( R.string.Menu_Details ) );

			actionView.setOnClickListener( new View.OnClickListener() 
			{
				@Override
				public void onClick( View v )
				{
					showTextSizeMenu( v );
				}
			});

			actionLL.addView( actionView );
		}

		actionView = ViewHelpers.getOptionItem( this , R.drawable.icon_colorpicker , getCustomString( R.string.Menu_Details ) );

		actionView.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v )
			{
				// The color picker opens in a popup anchored to the tapped button. Choosing a
				// color applies it, closes the popup and rebuilds the strip so the color dot
				// updates.
				final QuickActionBar actionBar = new QuickActionBar( ActPhotoEdit.this );
				actionBar.setViewMode( 1 );

				QuickAction picker = new QuickAction( new ColorPickerDialog.ColorPickerView( ActPhotoEdit.this , new ColorPickerDialog.OnColorChangedListener() 
				{
					@Override
					public void colorChanged(int color)
					{
						myDraw.colorChanged(color);
						actionBar.dismiss();
						initPaintActions();
					}
				},myDraw.getColor() ) );

				actionBar.addQuickAction( picker );
				actionBar.show( v );
			}
		});

		actionLL.addView( actionView );

		actionView = ViewHelpers.getOptionItem( this , R.drawable.ic_close_circle_white_24dp , getCustomString( R.string.Menu_Details ) );

		actionView.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v )
			{
				// Clear resets the drawing view's paint state and forces a redraw.
				myDraw.initPaint();
				myDraw.invalidate();
			}
		});

		actionLL.addView( actionView );

		actionInfoText.setText( getStringForMode( myDraw.getMode() ) );

		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape( GradientDrawable.OVAL );
		// The color dot is a 16-unit oval converted by MapHelper and filled with the current
		// drawing color; it sits to the right of the mode text with 12 px padding.
		int s = MapHelper.getDpiFromPixel(this, 16);
		drawable.setSize( s , s );
		drawable.setColor( myDraw.getColor() );
		actionInfoText.setCompoundDrawablesWithIntrinsicBounds( null, null, drawable, null);
		actionInfoText.setCompoundDrawablePadding( 12 );
	}

	private void showPaintModeMenu( View v )
	{
		QuickActionBar actionBar = new QuickActionBar( ActPhotoEdit.this );
		actionBar.setViewMode( 1 );

		// Popup order is draw, cross, circle, text; the action ids are not used by the click
		// handler below.
		QuickAction picker = new QuickAction( "id:edit" , getString( R.string.PICTURE_EDIT_DRAW ) );
		picker.setShowSeperator( false );
		actionBar.addQuickAction( picker );

		picker = new QuickAction( "id:mark" , getString( R.string.PICTURE_EDIT_CROSS ) );
		picker.setShowSeperator( false );
		actionBar.addQuickAction( picker );

		picker = new QuickAction( "id:circle" , getString( R.string.PICTURE_EDIT_CIRCLE ) );
		picker.setShowSeperator( false );
		actionBar.addQuickAction( picker );

		picker = new QuickAction( "id:info" , getString( R.string.PICTURE_EDIT_TEXT ) );
		picker.setShowSeperator( true );
		actionBar.addQuickAction( picker );

		actionBar.setOnQuickActionClickListener( new QuickActionWidget.OnQuickActionClickListener()
		{
			public void onQuickActionClicked( QuickActionWidget widget, int position )
			{
				// modes: 1 draw, 2 circle, 3 cross, 4 text
				if ( widget.getQuickAction( position ).getmTitle().equals( getString( R.string.PICTURE_EDIT_DRAW ) ) )
				{
					myDraw.setMode( 1 );
				}
				else if ( widget.getQuickAction( position ).getmTitle().equals( getString( R.string.PICTURE_EDIT_CIRCLE ) ) )
				{
					myDraw.setMode( 2 );
				}
				else if ( widget.getQuickAction( position ).getmTitle().equals( getString( R.string.PICTURE_EDIT_CROSS ) ) )
				{
					myDraw.setMode( 3 );
				}
				else if ( widget.getQuickAction( position ).getmTitle().equals( getString( R.string.PICTURE_EDIT_TEXT ) ) )
				{
					myDraw.setMode( 4 );
				}

				initPaintActions();
			}
		});

		actionBar.show( v );
	}

	/**
	 * Maps a mode number back to its label; unknown modes show the draw label, same as mode 1.
	 */
	private String getStringForMode( int mode )
	{
		switch ( mode )
		{
			case 2: return getCustomString( R.string.PICTURE_EDIT_CIRCLE );
			case 4: return getCustomString( R.string.PICTURE_EDIT_TEXT );
			case 3: return getCustomString( R.string.PICTURE_EDIT_CROSS );
			case 1: default: return getCustomString( R.string.PICTURE_EDIT_DRAW );
		}
	}

	/**
	 * Builds a popup of color, line type (mode 1 only), info text (only when it exists) and
	 * delete, each dispatched by its action id.
	 */
	public void showEditMenu(  View v )
	{
		QuickActionBar actionBar = new QuickActionBar( ActPhotoEdit.this );

		QuickAction colorPicker = new QuickAction( "id:color" , getString( R.string.PHOTO_PICACOLOR ) );
		colorPicker.setShowSeperator( false );
		actionBar.addQuickAction( colorPicker );

		QuickAction picker;

		if ( myDraw.getMode() == 1 )
		{
			picker = new QuickAction( "id:set" , getString( R.string.PHOTO_PICKLINETYPE ) );
			picker.setShowSeperator( true );
			actionBar.addQuickAction( picker );
		}

		// Info text is offered only on the default-image path, where vd was resolved, and only if
		// the description has an infotext node.
		if ( loadFromDefault && vd != null && vd.getXMLNode( "infotext" ) != null )
		{
			picker = new QuickAction( "id:info" , getString( R.string.PICTURE_INFOTEXT ) );
			picker.setShowSeperator( true );
			actionBar.addQuickAction( picker );
			colorPicker.setShowSeperator( false );
		}

		picker = new QuickAction( "id:remove" , getString( R.string.PICTURE_EDIT_DELETE ) );
		picker.setShowSeperator( false );
		actionBar.addQuickAction( picker );

		actionBar.setOnQuickActionClickListener( new QuickActionWidget.OnQuickActionClickListener()
		{
			public void onQuickActionClicked( QuickActionWidget widget, int position )
			{
				String id = widget.getQuickAction( position ).getId();

				if ( id.equals( "id:info" ) )
				{
					QuickActionBar info = new QuickActionBar(ActPhotoEdit.this);

					// The info popup uses view mode 4 in landscape and 3 in portrait. It is
					// anchored to the options button, not to the clicked item.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						info.setViewMode( 4 );
					else
						info.setViewMode( 3 );

					QuickAction infoLabel = new QuickAction(ActPhotoEdit.this, "id:label",R.drawable.ic_information_blue_48dp, getString(R.string.PICTURE_INFOTEXT));
					infoLabel.setShowSeperator(true);
					infoLabel.setClickable(false);
					info.addQuickAction(infoLabel);

					infoLabel = new QuickAction("id:info", vd.getXMLNode("infotext").getContents());
					infoLabel.setShowSeperator(true);
					infoLabel.setInfoStyle(true);
					infoLabel.setClickable(false);
					info.addQuickAction(infoLabel);
					
					info.show(findViewById(R.id.LLABOptions));
				}
				else if ( id.equals( "id:color" ) )
				{
					// This color dialog gets myDraw as its listener, so the chosen color goes
					// straight to the view without rebuilding the overlay strip.
					new ColorPickerDialog( ActPhotoEdit.this, myDraw, myDraw.getColor() ).show();
				}
				else if ( id.equals( "id:remove" ) )
				{
					myDraw.initPaint();
					myDraw.invalidate();
				}
				else if ( id.equals( "id:set" ) )
				{
					showLinePickerMenu(findViewById(R.id.LLABOptions));
				}
			}
		});

		// Landscape uses the alternate layout with view mode 4. Portrait switches to mode 2 only
		// when GENERAL_MENU_ALIGN_TOP is set to false (it defaults to true).
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			actionBar.setAlternateContentView(R.layout.quick_action_bar2);
			actionBar.setViewMode( 4 );
		}
		else
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			if(sharedPrefs.getBoolean("GENERAL_MENU_ALIGN_TOP", true) == false)
				actionBar.setViewMode( 2 );
		}

		actionBar.show( v );
	}

	/**
	 * Offers four stroke styles; ids 1 to 4 map directly to the same path style numbers on myDraw,
	 * e.g. "3" (dashed) calls setPathStyle(3).
	 */
	private void showLinePickerMenu( View v )
	{
		QuickActionBar actionBar = new QuickActionBar( ActPhotoEdit.this );

		QuickAction typ = new QuickAction( "1" , getCustomString( R.string.PHOTO_STROKETYPE_LINE ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "2" , getCustomString( R.string.PHOTO_STROKETYPE_DOTTED ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "3" , getCustomString( R.string.PHOTO_STROKETYPE_DASHED ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "4" , getCustomString( R.string.PHOTO_STROKETYPE_DOTTED_AND_DASHED ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		actionBar.setOnQuickActionClickListener( new QuickActionWidget.OnQuickActionClickListener()
		{
			public void onQuickActionClicked( QuickActionWidget widget, int position )
			{
				String id = widget.getQuickAction( position ).getId();

				if ( id.equals( "1" ) )
				{
					myDraw.setPathStyle( 1 );
				}
				else if ( id.equals( "2" ) )
				{
					myDraw.setPathStyle( 2 );
				}
				else if ( id.equals( "3" ) )
				{
					myDraw.setPathStyle( 3 );
				}
				else if ( id.equals( "4" ) )
				{
					myDraw.setPathStyle( 4 );
				}
			}
		});

		actionBar.show( v );
	}

	/**
	 * Items 1 to 3 set the text size to 16, 24 or 32. Items 4 and 5 are checkboxes whose own
	 * listeners toggle bold and italic, so the click handler ignores them.
	 */
	private void showTextSizeMenu( View v )
	{
		QuickActionBar actionBar = new QuickActionBar( ActPhotoEdit.this );

		QuickAction typ = new QuickAction( "1" , getCustomString( R.string.PHOTO_TEXT_SMALL ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "2" , getCustomString( R.string.PHOTO_TEXT_MEDIUM ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "3" , getCustomString( R.string.PHOTO_TEXT_LARGE ) );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "4" , getCustomString( R.string.PHOTO_TEXT_BOLD ) );
		// The checkboxes start from the view's current bold and italic state, so reopening the
		// menu shows what is active.
		typ.setHasCheckBoxes( true );
		typ.setSelected( myDraw.isBoldText() );
		typ.setListener( new QuickAction.QuickActionCheckBoxListener() 
		{
			@Override
			public void onCheckChanged( boolean isChecked )
			{
				myDraw.setBoldText( isChecked );
			}
		});
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );

		typ = new QuickAction( "5" , getCustomString( R.string.PHOTO_TEXT_ITALIC ) );
		typ.setHasCheckBoxes( true );
		typ.setSelected( myDraw.isItalianText() );
		typ.setShowSeperator( false );
		actionBar.addQuickAction( typ );
		typ.setListener( new QuickAction.QuickActionCheckBoxListener() 
		{
			@Override
			public void onCheckChanged( boolean isChecked )
			{
				myDraw.setItalianText( isChecked );
			}
		});

		actionBar.setOnQuickActionClickListener( new QuickActionWidget.OnQuickActionClickListener()
		{
			public void onQuickActionClicked( QuickActionWidget widget, int position )
			{
				String id = widget.getQuickAction( position ).getId();

				if ( id.equals( "1" ) )
				{
					myDraw.setTextSize( 16 );
				}
				else if ( id.equals( "2" ) )
				{
					myDraw.setTextSize( 24 );
				}
				else if ( id.equals( "3" ) )
				{
					myDraw.setTextSize( 32 );
				}
			}
		});

		actionBar.show( v );
	}


	/**
	 * Compresses the edited bitmap to JPEG at quality 75 and writes it back to where it came from:
	 * a blob, a stored form value, or, failing both, raw bytes in the result intent. It always
	 * finishes the activity.
	 */
	private void saveAndReturn()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		myDraw.getBitmap().compress( Bitmap.CompressFormat.JPEG , 75, bos);
		byte[] data = bos.toByteArray();

		Intent i = new Intent();

		if ( entityBlobId != null )
		{
			i.putExtra( "ENTITYBLOB" , entityBlobId );

			// Refreshes the blob's creation date from the controller clock, stores new content for
			// the same blob id, writes the file and syncs. On any exception the activity finishes
			// with RESULT_CANCELED.
			try
			{
				EntityBlob entityBlob = DaoFactory.getInstance().createEntityBlobDao().getById( entityBlobId );
				entityBlob.setCreationDate(Controller.get().clock_getCurrentTimeMillis());
				DaoFactory.getInstance().createEntityBlobDao().save( entityBlob );

				// The new content is saved under the existing blob id, so it replaces the image
				// for that same blob.
				EntityBlobContent entityBlobContent = new EntityBlobContent( data , entityBlob.getId() );
				DaoFactory.getInstance().createEntityBlobContentDao().save( entityBlobContent );
				FileDataHandler.saveFile( this , entityBlob , entityBlobContent );
				doSync();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				setResult( Activity.RESULT_CANCELED );
				finish();
				return;
			}
		}
		else
		{
			// The value list is fetched fresh here, not taken from the field, so saving works even
			// if initActivityData used the default image and never set value.
			List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId( valRef_oid );

			Value value = null;

			if ( values != null && values.size() > 0 )
			{
				for ( Value value2 : values )
				{
					if ( value2.getId().equals( v_oid ) )
					{
						value = value2;
						break;
					}
				}
			}

			if ( value != null )
			{
				// Stored values hold Base64 text, so the JPEG bytes are encoded the same way
				// initActivityData decodes them.
				String picData = new String( Base64Coder.encode( data ) );
				value.setValue( picData );

				DaoFactory.getInstance().createValueDao().save( value );

				// The caller gets the value's form-instance id and the field id so it can find the
				// updated value.
				i.putExtra( "PHOTOID" , value.getFi_oid() );
				i.putExtra( "VALUE" , v_oid );
			}
			else
				i.putExtra( "PHOTOBYTES" , data );
		}

		setResult( Activity.RESULT_OK , i );
		finish();
	}

	/**
	 * Empty override, so calls to it have no effect here; the screen is left only through
	 * onBackPressed, the dialog or saveAndReturn.
	 */
	@Override
    public void back2Home(){
    }

	/**
	 * Save-or-discard prompt shown by onBackPressed. The activity reference is stored in a field
	 * set by newInstance, not in fragment arguments.
	 */
	public static class SaveDataWarningDialog extends MomentDialogFragment
	{
		private ActPhotoEdit listener;

		public static SaveDataWarningDialog newInstance( ActPhotoEdit listener )
		{
			SaveDataWarningDialog picker = new SaveDataWarningDialog();
			picker.listener = listener;
			return picker;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), 
					getString(R.string.PHOTO_SAVECHANGES), 
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), 
					getActivity().getString(R.string.Menu_Save), 
					R.drawable.ic_check_circle_blue_48dp, 
					getActivity().getString(R.string.Menu_DontSave), 
					R.drawable.ic_close_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Each button dismisses the dialog before acting. Save runs the normal save
					// path; discard finishes with RESULT_CANCELED.
					SaveDataWarningDialog.this.dismiss();
					SaveDataWarningDialog.this.listener.saveAndReturn();
				}
			} );

			buttons.findViewById(R.id.LLDBRight).setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SaveDataWarningDialog.this.dismiss();
					SaveDataWarningDialog.this.listener.setResult(Activity.RESULT_CANCELED);
					SaveDataWarningDialog.this.listener.finish();
				}
			} );

			// The last argument is true when the fragment is not shown as a dialog, so the layout
			// can adjust for being embedded.
			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, null, !getShowsDialog());
		}

	}

	/**
	 * Returns null; this screen gives the base class no handler.
	 */
	@Override
	public Handler getHandler()
	{
		return null;
	}
}
