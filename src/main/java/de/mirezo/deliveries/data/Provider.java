/*
 * Provides the shared base of the shipment-tracking providers, plus a process-wide registry of
 * provider instances that is filled once, lazily and under a lock. The registry is looked up by
 * id, by name or alias, by URL detection, or as sorted, favorite-split lists. A tracking refresh
 * runs through fetchTracking, which picks the primary or alternate URL, builds a fresh OkHttp
 * client and request through buildRequest and executeRequest, reads the body and passes it to the
 * subclass's onResponse hook. Subclasses store what they parse through addStatus, addOrMergeDetail
 * and the weight helpers, which drop incomplete entries and avoid duplicate database rows.
 * Instances are parcelled as their id alone and rebuilt from the registry.
 */
package de.mirezo.deliveries.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Patterns;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import database.Database;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;
import de.mirezo.deliveries.providers.A139Exp;
import de.mirezo.deliveries.providers.A13ten;
import de.mirezo.deliveries.providers.A17PostService;
import de.mirezo.deliveries.providers.A1Intl;
import de.mirezo.deliveries.providers.A472;
import de.mirezo.deliveries.providers.A4PX;
import de.mirezo.deliveries.providers.AAE;
import de.mirezo.deliveries.providers.ABXExp;
import de.mirezo.deliveries.providers.ACS;
import de.mirezo.deliveries.providers.AIOLOS;
import de.mirezo.deliveries.providers.AIR21;
import de.mirezo.deliveries.providers.AIT;
import de.mirezo.deliveries.providers.APC;
import de.mirezo.deliveries.providers.APG;
import de.mirezo.deliveries.providers.ASM;
import de.mirezo.deliveries.providers.AirpakExp;
import de.mirezo.deliveries.providers.AlliedExp;
import de.mirezo.deliveries.providers.AmazonCa;
import de.mirezo.deliveries.providers.AmazonCoJp;
import de.mirezo.deliveries.providers.AmazonCoUk;
import de.mirezo.deliveries.providers.AmazonCom;
import de.mirezo.deliveries.providers.AmazonComAu;
import de.mirezo.deliveries.providers.AmazonComMx;
import de.mirezo.deliveries.providers.AmazonDe;
import de.mirezo.deliveries.providers.AmazonEs;
import de.mirezo.deliveries.providers.AmazonFr;
import de.mirezo.deliveries.providers.AmazonIn;
import de.mirezo.deliveries.providers.AmazonIt;
import de.mirezo.deliveries.providers.AmazonLogistics;
import de.mirezo.deliveries.providers.AmazonNl;
import de.mirezo.deliveries.providers.AmazonRetoure;
import de.mirezo.deliveries.providers.AmazonSe;
import de.mirezo.deliveries.providers.AmazonSg;
import de.mirezo.deliveries.providers.AnPost;
import de.mirezo.deliveries.providers.Aramex;
import de.mirezo.deliveries.providers.ArrowXL;
import de.mirezo.deliveries.providers.Asendia;
import de.mirezo.deliveries.providers.AsendiaUSA;
import de.mirezo.deliveries.providers.AxleHire;
import de.mirezo.deliveries.providers.BPost;
import de.mirezo.deliveries.providers.BPostIntl;
import de.mirezo.deliveries.providers.BRT;
import de.mirezo.deliveries.providers.BlueDartExp;
import de.mirezo.deliveries.providers.BluecareExp;
import de.mirezo.deliveries.providers.Borderfree;
import de.mirezo.deliveries.providers.Boxberry;
import de.mirezo.deliveries.providers.Bussgods;
import de.mirezo.deliveries.providers.CDEK;
import de.mirezo.deliveries.providers.CJAH;
import de.mirezo.deliveries.providers.CJKorExp;
import de.mirezo.deliveries.providers.CJPacket;
import de.mirezo.deliveries.providers.CK1;
import de.mirezo.deliveries.providers.CNE;
import de.mirezo.deliveries.providers.CNZExp;
import de.mirezo.deliveries.providers.CTT;
import de.mirezo.deliveries.providers.Cainiao;
import de.mirezo.deliveries.providers.CanparExp;
import de.mirezo.deliveries.providers.CargoIntl;
import de.mirezo.deliveries.providers.Cargus;
import de.mirezo.deliveries.providers.Cepra3;
import de.mirezo.deliveries.providers.Chronopost;
import de.mirezo.deliveries.providers.CityLink;
import de.mirezo.deliveries.providers.CityLinkExp;
import de.mirezo.deliveries.providers.CitySprintAmazon;
import de.mirezo.deliveries.providers.ColisPrive;
import de.mirezo.deliveries.providers.Colissimo;
import de.mirezo.deliveries.providers.CollectPlus;
import de.mirezo.deliveries.providers.Correios;
import de.mirezo.deliveries.providers.CorreoAR;
import de.mirezo.deliveries.providers.Correos;
import de.mirezo.deliveries.providers.CorreosChile;
import de.mirezo.deliveries.providers.CorreosExp;
import de.mirezo.deliveries.providers.CourierPost;
import de.mirezo.deliveries.providers.Courierit;
import de.mirezo.deliveries.providers.CouriersPlease;
import de.mirezo.deliveries.providers.CuckooExp;
import de.mirezo.deliveries.providers.DACHSER;
import de.mirezo.deliveries.providers.DAO365;
import de.mirezo.deliveries.providers.DBSchenker;
import de.mirezo.deliveries.providers.DBSchenkerSe;
import de.mirezo.deliveries.providers.DHL;
import de.mirezo.deliveries.providers.DHLActiveTracing;
import de.mirezo.deliveries.providers.DHLDeliverIt;
import de.mirezo.deliveries.providers.DHLECom;
import de.mirezo.deliveries.providers.DHLEComAsia;
import de.mirezo.deliveries.providers.DHLExpIntl;
import de.mirezo.deliveries.providers.DHLExpNL;
import de.mirezo.deliveries.providers.DHLGF;
import de.mirezo.deliveries.providers.DHLGM;
import de.mirezo.deliveries.providers.DHLParcelEs;
import de.mirezo.deliveries.providers.DHLParcelNl;
import de.mirezo.deliveries.providers.DHLParcelUk;
import de.mirezo.deliveries.providers.DHLPl;
import de.mirezo.deliveries.providers.DHLServicePointSe;
import de.mirezo.deliveries.providers.DPD;
import de.mirezo.deliveries.providers.DPDCoUk;
import de.mirezo.deliveries.providers.DPDFr;
import de.mirezo.deliveries.providers.DPDIe;
import de.mirezo.deliveries.providers.DPDPl;
import de.mirezo.deliveries.providers.DPDPrimetimeAT;
import de.mirezo.deliveries.providers.DPDPt;
import de.mirezo.deliveries.providers.DPDRo;
import de.mirezo.deliveries.providers.DPE;
import de.mirezo.deliveries.providers.DSV;
import de.mirezo.deliveries.providers.DTDC;
import de.mirezo.deliveries.providers.DX;
import de.mirezo.deliveries.providers.DanskeFragtmaend;
import de.mirezo.deliveries.providers.DawnWing;
import de.mirezo.deliveries.providers.Delhivery;
import de.mirezo.deliveries.providers.DespatchBay;
import de.mirezo.deliveries.providers.DeutschePostPP;
import de.mirezo.deliveries.providers.Dicom;
import de.mirezo.deliveries.providers.DirectLink;
import de.mirezo.deliveries.providers.DirectParcelService;
import de.mirezo.deliveries.providers.EMPSExp;
import de.mirezo.deliveries.providers.EMSCn;
import de.mirezo.deliveries.providers.EMSKr;
import de.mirezo.deliveries.providers.EWCExpress;
import de.mirezo.deliveries.providers.Ebay;
import de.mirezo.deliveries.providers.EcomExp;
import de.mirezo.deliveries.providers.EkartLog;
import de.mirezo.deliveries.providers.EltaCourier;
import de.mirezo.deliveries.providers.EmiratesPostGroup;
import de.mirezo.deliveries.providers.EspeedPost;
import de.mirezo.deliveries.providers.Estafeta;
import de.mirezo.deliveries.providers.Exelot;
import de.mirezo.deliveries.providers.FANCourier;
import de.mirezo.deliveries.providers.FAR800;
import de.mirezo.deliveries.providers.FASPEED;
import de.mirezo.deliveries.providers.FastwayComAu;
import de.mirezo.deliveries.providers.FastwayIe;
import de.mirezo.deliveries.providers.FedEx;
import de.mirezo.deliveries.providers.FedExCB;
import de.mirezo.deliveries.providers.FedExPL;
import de.mirezo.deliveries.providers.FedExUK;
import de.mirezo.deliveries.providers.FirstFlight;
import de.mirezo.deliveries.providers.Flipkart;
import de.mirezo.deliveries.providers.FlytExp;
import de.mirezo.deliveries.providers.GAASH;
import de.mirezo.deliveries.providers.GDExp;
import de.mirezo.deliveries.providers.GELExp;
import de.mirezo.deliveries.providers.GLS;
import de.mirezo.deliveries.providers.GLSEs;
import de.mirezo.deliveries.providers.GLSIt;
import de.mirezo.deliveries.providers.GLSNl;
import de.mirezo.deliveries.providers.GLSPt;
import de.mirezo.deliveries.providers.GLSUs;
import de.mirezo.deliveries.providers.Gati;
import de.mirezo.deliveries.providers.Geis;
import de.mirezo.deliveries.providers.GenikiTaxydromiki;
import de.mirezo.deliveries.providers.GlobalPost;
import de.mirezo.deliveries.providers.Globeflight;
import de.mirezo.deliveries.providers.Globegistics;
import de.mirezo.deliveries.providers.Go;
import de.mirezo.deliveries.providers.Gojavas;
import de.mirezo.deliveries.providers.HKRPost;
import de.mirezo.deliveries.providers.Haypost;
import de.mirezo.deliveries.providers.Hellmann;
import de.mirezo.deliveries.providers.Helthjem;
import de.mirezo.deliveries.providers.Hermes;
import de.mirezo.deliveries.providers.HermesAt;
import de.mirezo.deliveries.providers.HermesCoUk;
import de.mirezo.deliveries.providers.HermesIt;
import de.mirezo.deliveries.providers.HermesWorld;
import de.mirezo.deliveries.providers.HunterTG;
import de.mirezo.deliveries.providers.ICCWorldwide;
import de.mirezo.deliveries.providers.IDS;
import de.mirezo.deliveries.providers.IMile;
import de.mirezo.deliveries.providers.Iloxx;
import de.mirezo.deliveries.providers.InPost;
import de.mirezo.deliveries.providers.InTime;
import de.mirezo.deliveries.providers.IntelcomExp;
import de.mirezo.deliveries.providers.InterlinkExp;
import de.mirezo.deliveries.providers.InternationalBridge;
import de.mirezo.deliveries.providers.Interparcel;
import de.mirezo.deliveries.providers.Itella;
import de.mirezo.deliveries.providers.JNE;
import de.mirezo.deliveries.providers.JRSExpIntl;
import de.mirezo.deliveries.providers.Jadlog;
import de.mirezo.deliveries.providers.JohnnyAirPlus;
import de.mirezo.deliveries.providers.KEX;
import de.mirezo.deliveries.providers.KWTExpLog;
import de.mirezo.deliveries.providers.Kangaroo;
import de.mirezo.deliveries.providers.Kiala;
import de.mirezo.deliveries.providers.Kuriero;
import de.mirezo.deliveries.providers.KuronekoYamato;
import de.mirezo.deliveries.providers.LBCExp;
import de.mirezo.deliveries.providers.LSO;
import de.mirezo.deliveries.providers.LandmarkGlobal;
import de.mirezo.deliveries.providers.LaserShip;
import de.mirezo.deliveries.providers.LattisLink;
import de.mirezo.deliveries.providers.LazadaExp;
import de.mirezo.deliveries.providers.Liefery;
import de.mirezo.deliveries.providers.LiteMF;
import de.mirezo.deliveries.providers.LogoiX;
import de.mirezo.deliveries.providers.LoomisExp;
import de.mirezo.deliveries.providers.MHInternational;
import de.mirezo.deliveries.providers.MRW;
import de.mirezo.deliveries.providers.MSI;
import de.mirezo.deliveries.providers.MajorExp;
import de.mirezo.deliveries.providers.MajorLTL;
import de.mirezo.deliveries.providers.MaltaPost;
import de.mirezo.deliveries.providers.Matkahuolto;
import de.mirezo.deliveries.providers.MeestAmerica;
import de.mirezo.deliveries.providers.MeestGroup;
import de.mirezo.deliveries.providers.MetrowideCE;
import de.mirezo.deliveries.providers.MondialRelay;
import de.mirezo.deliveries.providers.MyShoppingBox;
import de.mirezo.deliveries.providers.Nacex;
import de.mirezo.deliveries.providers.NaqelExp;
import de.mirezo.deliveries.providers.NationwideExp;
import de.mirezo.deliveries.providers.Newgistics;
import de.mirezo.deliveries.providers.Nexive;
import de.mirezo.deliveries.providers.Nightline;
import de.mirezo.deliveries.providers.Ninjavan;
import de.mirezo.deliveries.providers.Norco;
import de.mirezo.deliveries.providers.NovaPoshta;
import de.mirezo.deliveries.providers.NrgTkRu;
import de.mirezo.deliveries.providers.OCSWorldwide;
import de.mirezo.deliveries.providers.OPT;
import de.mirezo.deliveries.providers.Officeworks;
import de.mirezo.deliveries.providers.Omniva;
import de.mirezo.deliveries.providers.OnTrac;
import de.mirezo.deliveries.providers.OneWorldExp;
import de.mirezo.deliveries.providers.OrangeConnex;
import de.mirezo.deliveries.providers.OrlenPaczka;
import de.mirezo.deliveries.providers.P2PMailing;
import de.mirezo.deliveries.providers.PPLCZ;
import de.mirezo.deliveries.providers.PTT;
import de.mirezo.deliveries.providers.PackLinkDE;
import de.mirezo.deliveries.providers.PackLinkES;
import de.mirezo.deliveries.providers.PackLinkFR;
import de.mirezo.deliveries.providers.PackLinkIT;
import de.mirezo.deliveries.providers.PackSend;
import de.mirezo.deliveries.providers.Paczkomaty;
import de.mirezo.deliveries.providers.PanAsia;
import de.mirezo.deliveries.providers.Pantos;
import de.mirezo.deliveries.providers.Paquetexpress;
import de.mirezo.deliveries.providers.Parcel2Go;
import de.mirezo.deliveries.providers.ParcelPoint;
import de.mirezo.deliveries.providers.ParcelforceWorldwide;
import de.mirezo.deliveries.providers.PatronService;
import de.mirezo.deliveries.providers.PayPalPackage;
import de.mirezo.deliveries.providers.Pecom;
import de.mirezo.deliveries.providers.PitneyBowes;
import de.mirezo.deliveries.providers.Planzer;
import de.mirezo.deliveries.providers.PolarExp;
import de.mirezo.deliveries.providers.PonyExpress;
import de.mirezo.deliveries.providers.PostALExt;
import de.mirezo.deliveries.providers.PostALInt;
import de.mirezo.deliveries.providers.PostAT;
import de.mirezo.deliveries.providers.PostAU;
import de.mirezo.deliveries.providers.PostBG;
import de.mirezo.deliveries.providers.PostBY;
import de.mirezo.deliveries.providers.PostCA;
import de.mirezo.deliveries.providers.PostCH;
import de.mirezo.deliveries.providers.PostCN;
import de.mirezo.deliveries.providers.PostCY;
import de.mirezo.deliveries.providers.PostCZ;
import de.mirezo.deliveries.providers.PostDE;
import de.mirezo.deliveries.providers.PostDK;
import de.mirezo.deliveries.providers.PostEG;
import de.mirezo.deliveries.providers.PostFI;
import de.mirezo.deliveries.providers.PostFJ;
import de.mirezo.deliveries.providers.PostFR;
import de.mirezo.deliveries.providers.PostGR;
import de.mirezo.deliveries.providers.PostHK;
import de.mirezo.deliveries.providers.PostHR;
import de.mirezo.deliveries.providers.PostHU;
import de.mirezo.deliveries.providers.PostID;
import de.mirezo.deliveries.providers.PostIL;
import de.mirezo.deliveries.providers.PostIN;
import de.mirezo.deliveries.providers.PostIT;
import de.mirezo.deliveries.providers.PostJP;
import de.mirezo.deliveries.providers.PostKR;
import de.mirezo.deliveries.providers.PostKZ;
import de.mirezo.deliveries.providers.PostLB;
import de.mirezo.deliveries.providers.PostLK;
import de.mirezo.deliveries.providers.PostLT;
import de.mirezo.deliveries.providers.PostLU;
import de.mirezo.deliveries.providers.PostLV;
import de.mirezo.deliveries.providers.PostMD;
import de.mirezo.deliveries.providers.PostMX;
import de.mirezo.deliveries.providers.PostMY;
import de.mirezo.deliveries.providers.PostMY2;
import de.mirezo.deliveries.providers.PostModern;
import de.mirezo.deliveries.providers.PostNL;
import de.mirezo.deliveries.providers.PostNO;
import de.mirezo.deliveries.providers.PostNZ;
import de.mirezo.deliveries.providers.PostNord;
import de.mirezo.deliveries.providers.PostPH;
import de.mirezo.deliveries.providers.PostPK;
import de.mirezo.deliveries.providers.PostPL;
import de.mirezo.deliveries.providers.PostPlus;
import de.mirezo.deliveries.providers.PostRO;
import de.mirezo.deliveries.providers.PostRS;
import de.mirezo.deliveries.providers.PostRU;
import de.mirezo.deliveries.providers.PostSA;
import de.mirezo.deliveries.providers.PostSE;
import de.mirezo.deliveries.providers.PostSI;
import de.mirezo.deliveries.providers.PostSK;
import de.mirezo.deliveries.providers.PostSV;
import de.mirezo.deliveries.providers.PostTH;
import de.mirezo.deliveries.providers.PostTW;
import de.mirezo.deliveries.providers.PostUA;
import de.mirezo.deliveries.providers.PostVN;
import de.mirezo.deliveries.providers.PostYE;
import de.mirezo.deliveries.providers.PostZA;
import de.mirezo.deliveries.providers.Purolator;
import de.mirezo.deliveries.providers.PurolatorIntl;
import de.mirezo.deliveries.providers.Quantium;
import de.mirezo.deliveries.providers.Qxpress;
import de.mirezo.deliveries.providers.REDExp;
import de.mirezo.deliveries.providers.REX;
import de.mirezo.deliveries.providers.RPXOnline;
import de.mirezo.deliveries.providers.RRDIntl;
import de.mirezo.deliveries.providers.Redpack;
import de.mirezo.deliveries.providers.Redyser;
import de.mirezo.deliveries.providers.RelaisColis;
import de.mirezo.deliveries.providers.RoyalMail;
import de.mirezo.deliveries.providers.RoyaleIntl;
import de.mirezo.deliveries.providers.SCSExp;
import de.mirezo.deliveries.providers.SDA;
import de.mirezo.deliveries.providers.SDV;
import de.mirezo.deliveries.providers.SEKO;
import de.mirezo.deliveries.providers.SERVIENTREGA;
import de.mirezo.deliveries.providers.SEUR;
import de.mirezo.deliveries.providers.SFC;
import de.mirezo.deliveries.providers.SFExp;
import de.mirezo.deliveries.providers.SFExpIntl;
import de.mirezo.deliveries.providers.SFS;
import de.mirezo.deliveries.providers.SGT;
import de.mirezo.deliveries.providers.SMSAExp;
import de.mirezo.deliveries.providers.SPSR;
import de.mirezo.deliveries.providers.SRE;
import de.mirezo.deliveries.providers.STL;
import de.mirezo.deliveries.providers.SagawaExpress;
import de.mirezo.deliveries.providers.Sailpost;
import de.mirezo.deliveries.providers.SeabourneExp;
import de.mirezo.deliveries.providers.Selektvracht;
import de.mirezo.deliveries.providers.Sendle;
import de.mirezo.deliveries.providers.Serpost;
import de.mirezo.deliveries.providers.ShipZip;
import de.mirezo.deliveries.providers.Shipito;
import de.mirezo.deliveries.providers.Shiprocket;
import de.mirezo.deliveries.providers.ShreeAnjani;
import de.mirezo.deliveries.providers.SingPost;
import de.mirezo.deliveries.providers.Siodemka;
import de.mirezo.deliveries.providers.Sky56;
import de.mirezo.deliveries.providers.SkyNet;
import de.mirezo.deliveries.providers.SkyNetIntl;
import de.mirezo.deliveries.providers.SkyNetMy;
import de.mirezo.deliveries.providers.SlovakPS;
import de.mirezo.deliveries.providers.Speedex;
import de.mirezo.deliveries.providers.Speedpost;
import de.mirezo.deliveries.providers.Speedy;
import de.mirezo.deliveries.providers.Stadtbote;
import de.mirezo.deliveries.providers.StarTrack;
import de.mirezo.deliveries.providers.StarTrackExp;
import de.mirezo.deliveries.providers.SunYou;
import de.mirezo.deliveries.providers.Swapnex;
import de.mirezo.deliveries.providers.SwipBox;
import de.mirezo.deliveries.providers.TAQBINHk;
import de.mirezo.deliveries.providers.TAQBINMy;
import de.mirezo.deliveries.providers.TAQBINSg;
import de.mirezo.deliveries.providers.TForceFM;
import de.mirezo.deliveries.providers.TForceIS;
import de.mirezo.deliveries.providers.TIKI;
import de.mirezo.deliveries.providers.TMParcel;
import de.mirezo.deliveries.providers.TNT;
import de.mirezo.deliveries.providers.TNTComAu;
import de.mirezo.deliveries.providers.TNTFashion;
import de.mirezo.deliveries.providers.TNTFr;
import de.mirezo.deliveries.providers.TNTInnight;
import de.mirezo.deliveries.providers.TNTIt;
import de.mirezo.deliveries.providers.TNTUk;
import de.mirezo.deliveries.providers.Temando;
import de.mirezo.deliveries.providers.TheProfessionalCouriers;
import de.mirezo.deliveries.providers.TipsA;
import de.mirezo.deliveries.providers.TollGlobalExp;
import de.mirezo.deliveries.providers.TollIpec;
import de.mirezo.deliveries.providers.Tollpost;
import de.mirezo.deliveries.providers.TourlineExp;
import de.mirezo.deliveries.providers.TransOFlex;
import de.mirezo.deliveries.providers.Tyrone;
import de.mirezo.deliveries.providers.UBISmartParcel;
import de.mirezo.deliveries.providers.UDS;
import de.mirezo.deliveries.providers.UPS;
import de.mirezo.deliveries.providers.UPSIParcel;
import de.mirezo.deliveries.providers.UPSMI;
import de.mirezo.deliveries.providers.UPU;
import de.mirezo.deliveries.providers.USPS;
import de.mirezo.deliveries.providers.UTi;
import de.mirezo.deliveries.providers.UniUni;
import de.mirezo.deliveries.providers.Unknown;
import de.mirezo.deliveries.providers.Venipak;
import de.mirezo.deliveries.providers.WISH;
import de.mirezo.deliveries.providers.WakoLogistics;
import de.mirezo.deliveries.providers.WanbExp;
import de.mirezo.deliveries.providers.WedoExp;
import de.mirezo.deliveries.providers.WedoExpChinaPost;
import de.mirezo.deliveries.providers.WedoExpSingPost;
import de.mirezo.deliveries.providers.Winit;
import de.mirezo.deliveries.providers.WnDirect;
import de.mirezo.deliveries.providers.WorldShippingPost;
import de.mirezo.deliveries.providers.Xend;
import de.mirezo.deliveries.providers.Xpressbees;
import de.mirezo.deliveries.providers.YANWENExp;
import de.mirezo.deliveries.providers.YRC;
import de.mirezo.deliveries.providers.Yodel;
import de.mirezo.deliveries.providers.YunExp;
import de.mirezo.deliveries.providers.Zajil;
import de.mirezo.deliveries.providers.Zasilkovna;

import sql.Criterion;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import okio.BufferedSource;

import logging.Logger;

import parsing.HtmlScanner;

import settings.Prefs;

import storage.DeliveryDetailStore;
import storage.DeliveryStore;
import storage.ExtraHeader;
import storage.StatusFactory;
import storage.TrackingNumbers;

import tasks.ParseCallback;
import tasks.UpdateTask;

import tracking.TrackingHelper;

import kotlin.io.CloseableKt;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for one tracking provider; identity is the int returned by getId, used by equals,
 * isSameProvider, forId and parcelling. Comparable is implemented raw, so compareTo casts its
 * argument to Provider and throws ClassCastException for any other type.
 */
public abstract class Provider implements Comparable, Parcelable {

    /**
     * Unparcelling goes through forId, so it yields the shared registry instance for the written
     * id, not a new object, and null when no registered provider has that id.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    /**
     * Registry in fixed insertion order; it also serves as the lock for initProviders and the
     * sorted branch of getProviders. The order matters: detectProvider tries providers in this
     * order and forId returns the first one with a matching id.
     */
    public static final ArrayList<Provider> providers = new ArrayList<>();
    /**
     * Filled in the same locked block as the list: one key per getName result plus the alias keys,
     * all pointing at registry instances. If two providers return the same name, the later one in
     * the list overwrites the earlier entry.
     */
    public static final HashMap<String, Provider> providersByName = new HashMap<>();
    /**
     * Sorted copy of the registry, built once on the first sorted request and then returned as is,
     * so later changes to usage counts or the sort preference do not reorder it here.
     */
    public static ArrayList<Provider> sortedProviders;
    /**
     * Stays null until compareTo first compares two providers that are not the unknown one; it
     * then caches the PROVIDER_SORT_BY_USAGE preference (default false) for all later comparisons.
     */
    public static Boolean sortByUsage;


    /**
     * Lazy caches for getName, getDisplayName and getAltDisplayName; once a value is set it is
     * never recomputed in this class.
     */
    public String name, displayName, altDisplayName;
    /**
     * usageCount is the key for the descending usage order in compareTo when sorting by usage; it
     * must not be null, since compareTo unboxes it.
     */
    public Integer usageCount = 0, initialUsage = 0;
    /**
     * Lazy caches for getBackgroundColor and getTextColor, resolved from the color resources on
     * first use.
     */
    public Integer backgroundColorCache, textColorCache;
    /**
     * Single-entry response cache written by fetchCached and checked by isCacheValid. It belongs
     * to the provider instance, which the registry shares across all deliveries, and it is not
     * keyed by URL, so any fetchCached call within ten minutes reuses whatever body was stored
     * last.
     */
    public String responseBody;
    public Long responseTime;
    /**
     * Created empty by getDetails on first access and filled by the subclass's loadDetails hook.
     */
    public List<InputField> details;

    /**
     * Takes the registry, sorted or in insertion order, and returns favorites followed by the
     * other providers through mergeFavorites, passing no selected provider.
     */
    public static List<Provider> listFiltered(final Provider provider, final boolean showHidden, final boolean supportedOnly, final boolean sort, final boolean onlyFavorites) {
        final List<Provider> providers = getProviders(sort);
        return mergeFavorites(providers, null, showHidden, supportedOnly, onlyFavorites);
    }

    /**
     * Appends the second partition to the first and returns that list. partitionProviders builds
     * both lists fresh on each call, so the result can be changed without affecting the registry.
     */
    public static List<Provider> mergeFavorites(final List<Provider> providers, final Provider selectedProvider, final boolean showHidden, final boolean supportedOnly, final boolean onlyFavorites) {
        final List<List<Provider>> favoritesAndOthers = partitionProviders(providers, selectedProvider, showHidden, supportedOnly, onlyFavorites);
        final List<Provider> favEntries = favoritesAndOthers.get(0);
        favEntries.addAll(favoritesAndOthers.get(1));
        return favEntries;
    }

    /**
     * Normalises a scanned or pasted id and may switch the delivery's provider as a side effect;
     * null or empty input returns "".
     */
    public static String sanitizeId(final Delivery delivery, String id) {
        if (StringUtils.isEmpty(id)) return "";

        // Remove BOM
        if (id.startsWith("\uFEFF"))
            id = id.replace("\uFEFF", "");

        // Check if this is a DPD tracking id
        if (id.startsWith("%") && id.length() == 28) {
            id = id.substring(8, 22);
            delivery.setProvider(Provider.forId(R.string.DPD));
        }

        return id;
    }

    /**
     * Lets each registered provider try to recognise the text, in registry order. The first one
     * after whose call the delivery has a tracking id becomes its provider. The delivery's
     * tracking id must be empty on entry; otherwise the check passes after the first provider in
     * the list, the Unknown one.
     */
    public static boolean detectProvider(final Delivery delivery, final String text) {
        initProviders();
        for (final Provider provider : providers) {
            provider.onUrlDetected(delivery, text);
            if (StringUtils.isNotEmpty(delivery.getTrackingId())) {
                delivery.setProvider(provider);
                return true;
            }
        }
        return false;
    }

    /**
     * Recognition hook used by detectProvider; the default does nothing, so a provider that does
     * not override it never matches. An override sets the tracking id, and possibly other fields,
     * when it recognises the text.
     */
    public void onUrlDetected(final Delivery delivery, final String text) {
    }

    /**
     * A null name returns null without filling the registry. Lookup covers aliases as well as real
     * names, and an unmatched name returns null.
     */
    public static Provider forName(final String name) {
        if (name == null) return null;
        initProviders();
        return providersByName.get(name);
    }

    /**
     * Linear scan in registry order; returns the first provider whose getId equals providerId, or
     * null. sanitizeId, handleFurtherTracking and the parcel creator depend on it.
     */
    public static Provider forId(final int providerId) {
        initProviders();
        for (final Provider provider : providers) {
            if (provider.getId() == providerId)
                return provider;
        }
        return null;
    }

    /**
     * The unsorted branch returns the shared registry list itself and the sorted branch the shared
     * cached copy, so a caller that changes either list changes global state.
     */
    public static List<Provider> getProviders(final boolean sorted) {
        if (!sorted) {
            initProviders();
            return providers;
        }
        initProviders();
        // Locking on the registry list makes concurrent first sorted calls build sortedProviders
        // only once.
        synchronized (providers) {
            if (sortedProviders == null) {
                sortedProviders = new ArrayList<>(providers);
                Collections.sort(sortedProviders);
            }
            return sortedProviders;
        }
    }

    /**
     * Returns two new lists, [favorites, others], for providers passing the hidden and supported
     * filters. Providers go to favorites only when onlyFavorites is true, favorite mode is on and
     * their favorite preference is true. Without onlyFavorites, every shown provider lands in
     * others and favorites stays empty.
     */
    public static List<List<Provider>> partitionProviders(final List<Provider> providers, final Provider selectedProvider, final boolean showHidden, final boolean supportedOnly, final boolean onlyFavorites) {
        final List<List<Provider>> lists = new ArrayList<>(2);

        final List<Provider> favorites = new ArrayList<>();
        final List<Provider> others = new ArrayList<>();
        // Favorite mode defaults to on when the preference has never been stored.
        final SharedPreferences prefsDefault = Prefs.getPreferences();
        final boolean favoriteMode = prefsDefault.getBoolean("PROVIDER_FAVORITE_MODE", true);
        // First list holds the favorites, second list all other providers
        for (final Provider provider : providers) {
            if (showHidden || !provider.isHidden()) {
                if (!supportedOnly || provider.isSupported()) {
                    // The favorite flag is stored under getPreferenceKey("PROVIDER_") and defaults
                    // to true, so a provider counts as a favorite until it is stored as false. A
                    // non-favorite goes to others in favorite mode. Outside favorite mode it is
                    // dropped, unless it is the selected provider.
                    if (onlyFavorites && !prefsDefault.getBoolean(provider.getPreferenceKey("PROVIDER_"), true)) {
                        if (!favoriteMode && !provider.isSameProvider(selectedProvider))
                            continue;
                        others.add(provider);
                    } else {
                        // Example: onlyFavorites true and favorite mode on puts a favorite into
                        // favorites. With favorite mode off, the same provider goes to others, so
                        // the favorites list stays empty.
                        if (!favoriteMode || !onlyFavorites)
                            others.add(provider);
                        else
                            favorites.add(provider);
                    }
                }
            }
        }
        // The result always has two entries, index 0 favorites and index 1 others, which is the
        // layout mergeFavorites reads.
        Collections.addAll(lists, favorites, others);

        return lists;
    }

    /**
     * Fills the registry and the name map exactly once; every static lookup calls it first. The
     * emptiness check and the filling happen under the same lock, so a second thread waits until
     * the list is complete. If any constructor throws, the list stays empty and the next call
     * starts over.
     */
    public static void initProviders() {
        synchronized (providers) {
            if (providers.isEmpty()) {
                // These instances are kept in locals so that the aliases below can point at
                // objects that are in the list.
                final Unknown modelUnknown = new Unknown();
                final DPD modelDPD = new DPD();
                final DirectLink modelDirectLink = new DirectLink();
                final GLS modelGLS = new GLS();
                final LaserShip modelLaserShip = new LaserShip();
                final RoyalMail modelRoyalMail = new RoyalMail();
                // The unknown provider is added first. compareTo also sorts it first, and
                // detectProvider asks it first. The order of the remaining entries is the order in
                // which detectProvider tries them.
                Collections.addAll(providers, modelUnknown, new A13ten(), new A17PostService(), new A139Exp(),
                        new A472(), new A4PX(), new A1Intl(), new AAE(), new ABXExp(), new ACS(), new AIOLOS(),
                        new AIR21(), new AirpakExp(), new AIT(), new AlliedExp(), new AmazonCa(), new AmazonCom(),
                        new AmazonComAu(), new AmazonComMx(), new AmazonCoJp(), new AmazonCoUk(), new AmazonDe(),
                        new AmazonEs(), new AmazonFr(), new AmazonIn(), new AmazonIt(), new AmazonNl(), new AmazonSe(),
                        new AmazonSg(), new AmazonLogistics(), new AmazonRetoure(), new AnPost(), new APC(), new APG(),
                        new Aramex(), new ArrowXL(), new Asendia(), new AsendiaUSA(), new ASM(), new PostAU(),
                        new AxleHire(), new BlueDartExp(), new BluecareExp(), new Borderfree(), new Boxberry(),
                        new BPost(), new BPostIntl(), new BRT(), new PostBG(), new Bussgods(), new Cainiao(),
                        new PostCA(), new CanparExp(), new CargoIntl(), new Cargus(), new CDEK(), new Cepra3(),
                        new PostCN(), new Chronopost(), new CityLink(), new CityLinkExp(), new CitySprintAmazon(),
                        new CJKorExp(), new CJAH(), new CJPacket(), new CK1(), new CNE(), new CNZExp(),
                        new ColisPrive(), new Colissimo(), new CollectPlus(), new Courierit(), new CourierPost(),
                        new CouriersPlease(), new Correios(), new CorreoAR(), new Correos(), new PostMX(),
                        new PostSV(), new CorreosExp(), new CorreosChile(), new CTT(), new CuckooExp(), new PostCY(),
                        new PostCZ(), new DACHSER(), new DanskeFragtmaend(), new DAO365(), new DawnWing(),
                        new DBSchenker(), new DBSchenkerSe(), new Delhivery(), new DespatchBay(),
                        new DeutschePostPP(), new DHL(), new DHLDeliverIt(), new DHLActiveTracing(), new DHLECom(),
                        new DHLEComAsia(), new DHLExpIntl(), new DHLExpNL(), new DHLGF(), new DHLGM(),
                        new DHLParcelEs(), new DHLParcelNl(), new DHLParcelUk(), new DHLPl(),
                        new DHLServicePointSe(), new Dicom(), modelDirectLink, new DirectParcelService(), modelDPD,
                        new DPDPrimetimeAT(), new DPDCoUk(), new DPDFr(), new DPDIe(), new DPDPl(), new DPDPt(),
                        new DPDRo(), new DPE(), new DSV(), new DTDC(), new DX(), new Ebay(), new EcomExp(),
                        new PostEG(), new EkartLog(), new PostGR(), new EltaCourier(), new EmiratesPostGroup(),
                        new EMPSExp(), new EMSCn(), new EMSKr(), new EspeedPost(), new Estafeta(), new EWCExpress(),
                        new Exelot(), new FANCourier(), new FAR800(), new FASPEED(), new FastwayComAu(),
                        new FastwayIe(), new FedEx(), new FedExCB(), new FedExPL(), new FedExUK(), new FirstFlight(),
                        new Flipkart(), new FlytExp(), new GAASH(), new Gati(), new GDExp(), new Geis(), new GELExp(),
                        new GenikiTaxydromiki(), new GlobalPost(), new Globeflight(), new Globegistics(), modelGLS,
                        new GLSEs(), new GLSIt(), new GLSNl(), new GLSPt(), new GLSUs(), new Go(), new Gojavas(),
                        new Haypost(), new Hellmann(), new Helthjem(), new Hermes(), new HermesWorld(), new HermesAt(),
                        new HermesCoUk(), new HermesIt(), new HKRPost(), new PostHK(), new HunterTG(),
                        new ICCWorldwide(), new IDS(), new Iloxx(), new IMile(), new PostIN(), new InPost(),
                        new IntelcomExp(), new InterlinkExp(), new InternationalBridge(), new Interparcel(),
                        new InTime(), new PostIL(), new Itella(), new Jadlog(), new PostJP(), new JNE(),
                        new JohnnyAirPlus(), new JRSExpIntl(), new Kangaroo(), new KEX(), new Kiala(), new PostKR(),
                        new Kuriero(), new KuronekoYamato(), new KWTExpLog(), new PostFR(), new LandmarkGlobal(),
                        modelLaserShip, new LattisLink(), new LazadaExp(), new LBCExp(), new PostLB(), new Liefery(),
                        new LiteMF(), new LogoiX(), new LoomisExp(), new LSO(), new MajorExp(), new MajorLTL(),
                        new MaltaPost(), new Matkahuolto(), new MeestGroup(), new MeestAmerica(), new MetrowideCE(),
                        new MHInternational(), new MondialRelay(), new MRW(), new MSI(), new MyShoppingBox(),
                        new Nacex(), new NaqelExp(), new NationwideExp(), new Newgistics(), new PostNZ(), new Nexive(),
                        new Nightline(), new Ninjavan(), new Norco(), new NovaPoshta(), new NrgTkRu(),
                        new OCSWorldwide(), new Officeworks(), new Omniva(), new OneWorldExp(), new OnTrac(), new OPT(),
                        new OrangeConnex(), new OrlenPaczka(), new P2PMailing(), new PackLinkDE(), new PackLinkES(),
                        new PackLinkFR(), new PackLinkIT(), new PackSend(), new Paczkomaty(), new PostPK(),
                        new PanAsia(), new Pantos(), new Paquetexpress(), new Parcel2Go(), new ParcelforceWorldwide(),
                        new ParcelPoint(), new PatronService(), new PayPalPackage(), new Pecom(), new PitneyBowes(),
                        new PostPH(), new Planzer(), new PolarExp(), new PonyExpress(), new PostALExt(),
                        new PostALInt(), new PostAT(), new PostBY(), new PostHR(), new PostDK(), new PostFI(),
                        new PostDE(), new PostID(), new PostIT(), new PostFJ(), new PostHU(), new PostKZ(),
                        new PostLV(), new PostLT(), new PostLU(), new PostMY(), new PostMY2(), new PostMD(),
                        new PostNO(), new PostPL(), new PostRO(), new PostRS(), new PostSI(), new PostLK(),
                        new PostSE(), new PostCH(), new PostTW(), new PostUA(), new PostVN(), new PostYE(),
                        new PostPlus(), new PostModern(), new PostNL(), new PostNord(), new PPLCZ(), new PTT(),
                        new Purolator(), new PurolatorIntl(), new Quantium(), new Qxpress(), new RRDIntl(),
                        new REDExp(), new Redpack(), new Redyser(), new RelaisColis(), new REX(), new RoyalMail(),
                        new RoyaleIntl(), new RPXOnline(), new PostRU(), new SagawaExpress(), new Sailpost(),
                        new PostSA(), new SCSExp(), new SDA(), new SDV(), new SeabourneExp(), new SEKO(),
                        new Selektvracht(), new Sendle(), new Serpost(), new SERVIENTREGA(), new SEUR(), new SFC(),
                        new SFExp(), new SFExpIntl(), new SGT(), new Shipito(), new Shiprocket(), new ShipZip(),
                        new ShreeAnjani(), new SingPost(), new Siodemka(), new Sky56(), new SkyNetMy(), new SkyNet(),
                        new SkyNetIntl(), new SlovakPS(), new PostSK(), new SMSAExp(), new PostZA(), new SFS(),
                        new Speedex(), new Speedpost(), new Speedy(), new SPSR(), new SRE(), new Stadtbote(),
                        new StarTrack(), new StarTrackExp(), new STL(), new SunYou(), new Swapnex(), new SwipBox(),
                        new TAQBINHk(), new TAQBINMy(), new TAQBINSg(), new Temando(), new TForceFM(), new TForceIS(),
                        new PostTH(), new TheProfessionalCouriers(), new TIKI(), new TipsA(), new TMParcel(), new TNT(),
                        new TNTFashion(), new TNTInnight(), new TNTComAu(), new TNTFr(), new TNTIt(), new TNTUk(),
                        new TollGlobalExp(), new TollIpec(), new Tollpost(), new TourlineExp(), new TransOFlex(),
                        new Tyrone(), new UBISmartParcel(), new UDS(), new UniUni(), new UPS(), new UPSIParcel(),
                        new UPSMI(), new UPU(), new USPS(), new UTi(), new Venipak(), new WakoLogistics(),
                        new WanbExp(), new WedoExp(), new WedoExpChinaPost(), new WedoExpSingPost(), new Winit(),
                        new WISH(), new WnDirect(), new WorldShippingPost(), new Xend(), new Xpressbees(),
                        new YANWENExp(), new Yodel(), new YRC(), new YunExp(), new Zajil(), new Zasilkovna());
                // Keys come from getName, which reads string resources, so the resource lookup
                // must work at the time the registry is filled.
                providersByName.clear();
                for (final Provider provider : providers) {
                    providersByName.put(provider.getName(), provider);
                }
                // Additional names that resolve to existing providers
                providersByName.put("DPDDetailed", modelDPD);
                providersByName.put("Direct Link US", modelDirectLink);
                providersByName.put("RoyalMailDetailed", modelRoyalMail);
                // A delivery stored under the name "Packpin" resolves to the unknown provider
                // instance.
                providersByName.put("Packpin", modelUnknown);
                providersByName.put("GLS.cz", modelGLS);
                providersByName.put("GLS.ro", modelGLS);
                providersByName.put("Prestige", modelLaserShip);
            }
        }
    }

    /**
     * Scans the text for web URLs with Android's Patterns.WEB_URL and runs detectProvider on each
     * cleaned match until one yields a tracking id. A null delivery or text makes this a no-op.
     */
    public static void detectFromText(final Delivery delivery, final String text) {
        if (delivery != null && text != null) {
            final Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find() && StringUtils.isEmpty(delivery.getTrackingId())) {
                detectProvider(delivery, TextUtils.clean(matcher.group()));
            }

            if (StringUtils.isEmpty(delivery.getTrackingId())) {
                // When no URL was recognised, the whole raw text, uncleaned, becomes the tracking
                // id.
                delivery.set(Delivery.TRACKING_ID, text);
            }
        }
    }

    /**
     * Primary tracking URL; num is the index of the tracking number within the delivery, and id
     * may be null, as getUrlDefault passes. An empty or null result makes fetchTracking skip the
     * request.
     */
    public abstract String getUrl(final Delivery delivery, final int num, final String id);

    /**
     * Fallback URL used by fetchTracking when the primary request returns an empty body. The
     * default null makes that retry end at once with false.
     */
    public String getAltUrl(final Delivery delivery, final int num, final String id) {
        return null;
    }

    public String getAlternateId(final Delivery delivery) {
        return null;
    }

    /**
     * String resource id that names the provider; all identity checks and the getName lookup use
     * it, so it must be unique within the registry.
     */
    public abstract int getId();

    /**
     * History is supported by every provider except instances of A139Exp.
     */
    public boolean supportsHistory() {
        return !(this instanceof A139Exp);
    }

    /**
     * Resolves the name from the id's string resource on first call and caches it, including a
     * null result, which is looked up again next time.
     */
    public String getName() {
        if (name == null) name = ResourceText.getString(getId());
        return name;
    }

    /**
     * Uses a separate string resource only when a subclass overrides getStringId to return a
     * different id; otherwise the display name equals getName. The first result is cached.
     */
    public String getDisplayName() {
        if (displayName == null) {
            if (getStringId() != getId()) {
                displayName = ResourceText.getString(getStringId());
            } else {
                displayName = getName();
            }
        }
        return displayName;
    }

    public int getStringId() {
        return getId();
    }

    /**
     * Same pattern as getDisplayName, keyed on getAltId instead of getStringId.
     */
    public String getAltDisplayName() {
        if (altDisplayName == null) {
            if (getAltId() != getId()) {
                altDisplayName = ResourceText.getString(getAltId());
            } else {
                altDisplayName = getName();
            }
        }
        return altDisplayName;
    }

    public int getAltId() {
        return getId();
    }

    public abstract int getBackgroundColorId();

    public abstract int getTextColorId();

    /**
     * Resolves the color resource from getTextColorId through ResourceText with the application
     * context, once per instance, then returns the cached value.
     */
    public int getTextColor() {
        if (textColorCache == null) {
            textColorCache = ResourceText.getInt(Deliveries.getContext(),
                    getTextColorId(), false);
        }
        return textColorCache;
    }

    public int getBackgroundColor() {
        if (backgroundColorCache == null) {
            backgroundColorCache = ResourceText.getInt(Deliveries.getContext(),
                    getBackgroundColorId(), false);
        }
        return backgroundColorCache;
    }

    /**
     * String resource for the label of the tracking-id field; the default is the generic
     * tracking-id label.
     */
    public int getTrackingIdLabel() {
        return R.string.TrackingId;
    }

    /**
     * Name of the group of providers this one belongs to, e.g. the Amazon shops; null for none.
     */
    public String getGroup() {
        return null;
    }

    /**
     * Note shown with the password of a delivery, or null.
     */
    public String getPasswordNote() {
        return null;
    }

    /**
     * Whether deliveries are looked up with the user's account on the provider's site.
     */
    public boolean supportsAccounts() {
        return false;
    }

    /**
     * Whether links to the provider's pages carry a tracking id.
     */
    public boolean supportsTrackingLinks() {
        return true;
    }

    /**
     * Whether the id of a delivery is an order id rather than a tracking number.
     */
    public boolean supportsOrderIds() {
        return false;
    }

    public String getDescription() {
        return null;
    }

    public String getTrackingUrl(final String id) {
        return null;
    }

    /**
     * A non-null value makes fetchTracking store it as the delivery's error and skip the network
     * request altogether.
     */
    public String getRedirectUrl(final Delivery delivery, final int num) {
        return null;
    }

    public boolean isDuplicate(Delivery delivery, int num) {
        return false;
    }

    /**
     * By default a lookup is allowed exactly when the provider is supported.
     */
    public boolean isLookupAllowed(final Delivery d, final int num) {
        return isSupported();
    }

    /**
     * Hidden providers are left out by partitionProviders unless showHidden is set.
     */
    public boolean isHidden() {
        return false;
    }

    /**
     * These instanceof checks also match subclasses of the named classes.
     */
    public boolean isAsm() {
        return (this instanceof ASM);
    }

    public boolean isCainiao() {
        return (this instanceof Cainiao);
    }

    public boolean isPostMx() {
        return (this instanceof PostMX);
    }

    public boolean isBorderfree() {
        return (this instanceof Borderfree);
    }

    public boolean isCanpar() {
        return (this instanceof CanparExp);
    }

    public boolean isAcs() {
        return (this instanceof ACS);
    }

    /**
     * True only for ASM and CanparExp instances or their subclasses.
     */
    public final boolean needsWorkaround() {
        return isAsm() || isCanpar();
    }

    /**
     * True only for PostDE and PostMX instances or their subclasses.
     */
    public final boolean needsSession() {
        return (this instanceof PostDE || isPostMx());
    }

    public boolean isPostAu() {
        return (this instanceof PostAU);
    }

    /**
     * Cookie jar for this provider's requests. With null, buildRequest keeps the builder's default
     * jar unless an explicit Cookie string is given.
     */
    public CookieJar getSession() {
        return null;
    }

    /**
     * Extra request headers, applied in executeRequest with header(), so each replaces any earlier
     * value of the same name.
     */
    public HashMap<String, String> getHeaders(final String requestUrl, final Delivery delivery, final int num) {
        return null;
    }

    /**
     * A non-null body turns the primary request into a POST; the alternate request in
     * fetchTracking never gets one.
     */
    public RequestBody getRequestBody(final Delivery delivery, final int num, final String id) {
        return null;
    }

    /**
     * Every provider is supported except instances of A472. partitionProviders filters on this
     * when supportedOnly is set, and isLookupAllowed uses it by default.
     */
    public boolean isSupported() {
        return !(this instanceof A472);
    }

    /**
     * Compares ids only; null gives false.
     */
    public boolean isSameProvider(final Provider provider) {
        return provider != null && provider.getId() == getId();
    }

    // A cached response stays valid for ten minutes
    public boolean isCacheValid() {
        // Example: a body stored at time T counts as valid while now is before T + 600000 ms. An
        // empty body or a missing time is never valid.
        return StringUtils.isNotEmpty(responseBody) && responseTime != null && responseTime > System.currentTimeMillis() - 600000L;
    }

    /**
     * False only for Ebay instances; buildRequest passes the value to
     * HttpDefaults.newClientBuilder.
     */
    public boolean allowsDuplicate() {
        return !(this instanceof Ebay);
    }

    /**
     * Connect and read timeouts in milliseconds, 15000 being 15 seconds; buildRequest reads them
     * for each new client.
     */
    public int getConnectTimeout() {
        return 15000;
    }

    public int getReadTimeout() {
        return 15000;
    }

    public String getExtraParam(final String paramName, final String paramValue) {
        return null;
    }

    /**
     * A non-null value adds an ExtraHeader interceptor to every client built by buildRequest.
     */
    public String getExtraHeader() {
        return null;
    }

    /**
     * A non-null charset name makes readResponseBody decode the raw bytes with it instead of
     * OkHttp's own charset choice.
     */
    public String getCharset() {
        return null;
    }

    public String getUrlDefault(final Delivery delivery, final int num) {
        return getUrl(delivery, num, null);
    }

    /**
     * The multiplication is done in long, because the constant is long, so large day counts do not
     * overflow int. Example: days 3 gives 259200000 ms, and the result is true if the delivery was
     * created within the last 72 hours. Zero or negative days always give false.
     */
    public final boolean isCreatedWithin(final Delivery delivery, final int days) {
        return days > 0 && delivery.getCreatedDate().after(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /**
     * Builds a new client on every call from the provider's timeouts and flags, the chosen cookie
     * jar and the optional extra-header interceptor.
     */
    public final OkHttpClient buildRequest(CookieJar session, final boolean noCookies, final Object fingerprint) {
        final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(getConnectTimeout(), getReadTimeout(), allowsDuplicate(), isAcs(), null);
        // Cookies given as header must not be mixed with stored ones
        if (noCookies && session == null) {
            session = CookieJar.NO_COOKIES;
        }
        if (session != null) {
            builder.cookieJar(session);
        }
        final String extraHeader = getExtraHeader();
        if (extraHeader != null) {
            builder.addInterceptor(new ExtraHeader(extraHeader));
        }
        // The subclass hook runs last, so its changes override the defaults, the cookie jar and
        // the interceptor set above.
        prepareRequest(builder, fingerprint);
        return builder.build();
    }

    public void prepareRequest(final OkHttpClient.Builder builder, final Object fingerprint) {
    }

    public void prepareHeaders(final Request.Builder builder, final String requestUrl, final Delivery delivery, final int num) {
    }

    /**
     * Sends one synchronous request. The result parameter is a raw Cookie header value; when it is
     * non-null and no session is given, stored cookies are disabled through NO_COOKIES. Headers
     * are applied in this order: user agent, cookie, the headers map, then prepareHeaders, so
     * later header() calls replace earlier values.
     */
    public Response executeRequest(final String requestUrl, final RequestBody request, String result, final boolean prepareHeaders, final HashMap<String, String> headers, final Object fingerprint, final CookieJar session, final Delivery delivery, final int num, final ParseCallback<?, ?, ?> listener) throws IOException {
        final OkHttpClient call = buildRequest(session, result != null, fingerprint);
        final Request.Builder builder = new Request.Builder();
        builder.url(requestUrl);
        if (request != null)
            builder.post(request);
        if (getUserAgent() != null)
            builder.header("User-Agent", getUserAgent());
        if (result != null) {
            // An empty cookie string sends no Cookie header at all. A non-empty one is sent
            // exactly as given, since the jar cannot add stored cookies in that case.
            if (StringUtils.isEmpty(result)) builder.removeHeader("Cookie");
            else builder.addHeader("Cookie", result);
        }
        if (headers != null) {
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (prepareHeaders)
            prepareHeaders(builder, requestUrl, delivery, num);

        // The call goes through Firebase Performance's OkHttp wrapper, which records network
        // metrics. The caller owns the returned response and must consume or close its body.
        return FirebasePerfOkHttpClient.execute(call.newCall(builder.build()));
    }

    /**
     * Hook applied to URLs by subclasses; the default returns the input unchanged.
     */
    public String transformUrl(final String s) {
        return s;
    }

    /**
     * Executes the request and returns the response body, or an empty string on failure.
     */
    public String fetchBody(String requestUrl, final RequestBody requestBody, final String id, final String cookies, final boolean prepareHeaders, final HashMap<String, String> headers, final CookieJar session, final Delivery delivery, final int num, final ParseCallback<?, ?, ?> listener) {
        try {
            // Runs without a fingerprint. Non-2xx responses and IO errors both end as "":
            // readResponseBody rethrows its IOException unchecked, and this catch still matches it
            // by runtime type. Other exceptions propagate to the caller.
            final Response execute = executeRequest(requestUrl, requestBody, cookies, prepareHeaders, headers, null, session, delivery, num, listener);
            return readResponseBody(execute);
        } catch (final IOException e) {
            return "";
        }
    }

    /**
     * Returns the whole body as a string. Checked exceptions are rethrown through sneakyThrow, so
     * callers can still catch IOException even though none is declared.
     */
    public String readResponseBody(final Response execute) {
        try {
            // Any non-2xx status fails here before the body is read.
            if (!execute.isSuccessful()) throw new IOException("Unexpected code: " + execute);
            if (getCharset() != null) {
                final ResponseBody responseBody = execute.body();
                long contentLength = responseBody.contentLength();
                // A Java byte array cannot hold more than Integer.MAX_VALUE bytes, so larger
                // declared lengths are rejected up front.
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Cannot buffer entire body for content length: " + contentLength);
                }
                final BufferedSource source = responseBody.source();
                final byte[] bytes;
                try {
                    // closeFinally closes the source on both paths; on the failure path a close
                    // error is added to the original one as suppressed.
                    bytes = source.readByteArray();
                } catch (Throwable e) {
                    CloseableKt.closeFinally(source, e);
                    throw e;
                }
                CloseableKt.closeFinally(source, null);

                int len = bytes.length;
                // -1 means the length was not declared, so the check only runs when a length
                // header was present. Example: a declared length of 100 with 90 bytes read throws.
                if (contentLength != -1 && contentLength != len) {
                    throw new IOException("Content-Length (" + contentLength + ") and stream length (" + len + ") disagree");
                }

                // An unknown charset name raises UnsupportedEncodingException, which is rethrown
                // unchecked.
                return new String(bytes, getCharset());
            }
            // string() reads the whole body, decodes it with the Content-Type charset or UTF-8,
            // and closes the body.
            return execute.body().string();
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true when responseBody holds a body no older than ten minutes. Example: a body
     * fetched five minutes ago and doForce false returns true with no request. The session string
     * is passed to executeRequest as the raw Cookie value.
     */
    public boolean fetchCached(String requestUrl, final RequestBody requestBody, String session, final boolean prepareHeaders, final HashMap<String, String> headers, final boolean doForce, final Delivery d, final int num, final CookieJar helper) {

        if (!doForce && isCacheValid()) return true;

        try {
            final Response execute = executeRequest(requestUrl, requestBody, session, prepareHeaders, headers, null, helper, d, num, null);
            // The time is recorded only after the body has been read successfully, and the
            // response is closed afterwards.
            responseBody = HttpDefaults.readBody(execute);
            responseTime = System.currentTimeMillis();
            execute.close();
        } catch (final IOException e) {
            // Keep old cached response data
        }

        // After a failed request this is true only if the older cached body is still within its
        // window. An empty body read from the server also counts as invalid.
        return isCacheValid();
    }

    /**
     * Fetches one tracking number and passes the body to onResponse. It returns true once
     * onResponse has run, and also when the primary URL is empty. It returns false on
     * cancellation, on a redirect note, or when the primary and alternate attempts both yield
     * nothing.
     */
    public boolean fetchTracking(final Delivery delivery, final int num, final String id, boolean doAlt, final ParseCallback<?, ?, ?> listener) {
        if (listener.isCancelled()) return false;
        final String redirectUrl = getRedirectUrl(delivery, num);
        // A redirect value replaces fetching: it is stored as the delivery's error.
        // TrackingNumbers is refreshed only when the stored error actually changes, so repeated
        // refreshes do not redo that update.
        if (redirectUrl != null) {
            if (!StringUtils.equals(delivery.getError(), redirectUrl)) {
                delivery.set(Delivery.ERROR, redirectUrl);
                TrackingNumbers.update(delivery, false, false, null, null);
            }
            return false;
        } else if (!doAlt && delivery.getError() != null) {
            delivery.set(Delivery.ERROR, null);
            TrackingNumbers.update(delivery, false, false, null, null);
        }

        final CookieJar helper = getSession();

        // For Cainiao instances without an id the work goes to fetchAlternate, which returns false
        // by default.
        if (isCainiao() && id == null)
            return fetchAlternate(delivery, num, null, helper, listener);

        final String requestUrl = doAlt ? getAltUrl(delivery, num, id) : getUrl(delivery, num, id);
        // Example: a primary getUrl returning "" gives true with no request; an alternate
        // getAltUrl returning null gives false.
        if (StringUtils.isEmpty(requestUrl)) {
            return !doAlt;
        } else if (listener.isCancelled()) {
            return false;
        }

        // The alternate attempt never sends a request body. No cookie string is passed,
        // prepareHeaders runs, and getHeaders sees the URL actually being requested.
        final String body = fetchBody(requestUrl, doAlt ? null : getRequestBody(
                delivery, num, id), id, null, true,
                getHeaders(requestUrl, delivery, num), helper, delivery, num, listener);

        if (listener.isCancelled()) {
            return false;
        } else if (StringUtils.isEmpty(body)) {
            // An empty body, including any failure turned into "" by fetchBody, triggers exactly
            // one alternate attempt. That attempt has doAlt true and returns false instead of
            // recursing, so at most two requests are made.
            if (!doAlt) return fetchTracking(delivery, num, id, true, listener);
            else return false;
        }
        // Parsing belongs to the subclass; the base onResponse does nothing.
        onResponse(body, delivery, num, listener);
        return true;
    }

    /**
     * Default for providers without an alternate lookup path: nothing fetched, returns false.
     */
    public boolean fetchAlternate(final Delivery delivery, final int num, final String s, final CookieJar helper, final ParseCallback<?, ?, ?> listener) {
        return false;
    }

    /**
     * Adds a status to the delivery describing tracking found at another provider.
     */
    public void handleFurtherTracking(String requestUrl, String trackingId, final Delivery delivery, final int num, final String errorMsg) {
        // Scratch delivery used only to detect the forwarded provider and id; it is never saved
        // itself.
        final Delivery fwdDelivery = new Delivery();

        // URL detection may set both the provider and the tracking id on the scratch delivery.
        if (requestUrl != null) detectProvider(fwdDelivery, requestUrl);

        // An explicit tracking id replaces one found in the URL.
        if (StringUtils.isNotEmpty(trackingId)) {
            fwdDelivery.set(Delivery.TRACKING_ID, trackingId);
        }
        // Placeholder ids are ignored: no child delivery and no status are created.
        if (StringUtils.equalsAnyIgnoreCase(fwdDelivery.getTrackingId(), "<Parcel Code>", "Parcel Code"))
            return;

        final String providerName;
        if (fwdDelivery.getProvider() == null) {
            // The unknown provider's display name is used when the registry has one; otherwise the
            // name comes from the Unknown string resource. The URL is appended in parentheses when
            // present.
            fwdDelivery.setProvider(Provider.forId(R.string.Unknown));
            final String unknownProviderText;
            if (fwdDelivery.getProvider() != null) unknownProviderText = fwdDelivery.getProvider().getDisplayName();
            else unknownProviderText = ResourceText.getString(R.string.Unknown);
            if (requestUrl != null) providerName = unknownProviderText + " (" + requestUrl + ")";
            else providerName = unknownProviderText;
            Logger.get(Deliveries.getContext()).error(String.format("%s InvalidProviderUrl: %s", errorMsg, requestUrl));
        } else {
            // ASM deliveries need a post code, so an empty one is filled with the value from
            // Prefs.getUniqueId.
            if (fwdDelivery.getProvider().isAsm() && StringUtils.isEmpty(fwdDelivery.getPostCode()))
                fwdDelivery.set(Delivery.POST_CODE, Prefs.getUniqueId());

            // A forwarded delivery is saved only if none exists yet for this parent id, tracking
            // id and provider code, so repeated refreshes do not create copies.
            if (DeliveryStore.findByTrackingId(delivery.getId(), fwdDelivery.getTrackingId(), fwdDelivery.getProviderCode()) == null) {
                if (DeliveryStore.save(DeliveryStore.build(delivery.getId(), -2, null,
                        fwdDelivery.getTrackingId(), fwdDelivery.getLoginEmail(), fwdDelivery.getShippingDate(),
                        fwdDelivery.getPostCode(), fwdDelivery.getComment(), fwdDelivery.getProviderCode(), fwdDelivery.get(Delivery.ESTIMATED_DATE)), false)) {
                    // The parent's tracking numbers are refreshed only when the save succeeded.
                    TrackingNumbers.update(delivery, true, false, null, null);
                }
            }
            providerName = fwdDelivery.getProvider().getDisplayName();
        }

        final String fwdTrackingId = fwdDelivery.getTrackingId();
        // Example: for forwarded id "AB12" and provider display name "Foo", the status text is the
        // further-tracking string, then a new line with "<TrackingId>: AB12, <Provider>: Foo",
        // where the angle brackets stand for the resource strings. With no id, only the provider
        // part follows.
        final String trackingIdRow = StringUtils.isEmpty(fwdTrackingId) ? "" : ResourceText.getString(R.string.TrackingId) + ": " + fwdTrackingId + ", ";
        // The note takes the date returned by StatusFactory.lastDate for this delivery and index;
        // if that is null, addStatus rejects the status.
        final Date statusDate = StatusFactory.lastDate(delivery.getId(), num, false, false);
        final String updateRow = String.format("%s\n%s%s: %s", ResourceText.getString(R.string.EbayFurtherTrackingInfoFound), trackingIdRow, ResourceText.getString(R.string.Provider), providerName);
        // No location and no location or date check. Duplicates are still caught by delivery,
        // index and text, so an identical note is stored only once.
        addStatusParams(statusDate, updateRow, null, delivery.getId(), num, false, false);
    }

    /**
     * Parsing hook called by fetchTracking with the non-empty body; the default does nothing.
     */
    public void onResponse(final String result, final Delivery delivery, final int i, final ParseCallback<?, ?, ?> listener) {
    }

    /**
     * Saves a status unless it is incomplete or already stored. A null date, an empty text, or an
     * empty location when checkLocation is set returns false without touching the database.
     * Otherwise it returns the result of the save.
     */
    public boolean addStatus(final Status status, final boolean checkLocation, final boolean checkDate) {
        final Date statusDate = StatusFactory.dateOf(status);
        if (statusDate == null || (checkLocation && StringUtils.isEmpty(status.getLocation())) || StringUtils.isEmpty(status.getText()))
            return false;
        // The duplicate key is always delivery, index and text. The location joins it only when
        // the status has one, and the stored date only when checkDate is set.
        Criterion filter = Status.DELIVERY.eq(status.getDeliveryId())
                .and(Status.INDEX.eq(status.getIndex()))
                .and(Status.TEXT.eq(status.getText()));
        if (StringUtils.isNotEmpty(status.getLocation()))
            filter = filter.and(Status.LOCATION.eq(status.getLocation()));
        if (checkDate)
            filter = filter.and(Status.DATE.eq(status.get(Status.DATE)));
        // Any matching row counts as a duplicate, so the status is skipped and false is returned.
        if (Database.INSTANCE.store.queryFirst(Status.class, filter, Status.ID) != null)
            return false;
        return Database.INSTANCE.store.save(status);
    }

    /**
     * Builds the status through StatusFactory.create and applies the same rules as addStatus.
     */
    public boolean addStatusParams(final Date statusDate, final String text, final String location, final long deliveryId, final int index, final boolean checkLocation, final boolean checkDate) {
        final Status status = StatusFactory.create(deliveryId, statusDate, text, location, index);
        return addStatus(status, checkLocation, checkDate);
    }

    /**
     * With reverse set, the caller's list is reversed in place, and statuses are saved in the
     * resulting order. Individual rejections are ignored.
     */
    public void addStatuses(final List<Status> statuses, final boolean reverse, final boolean checkLocation, final boolean checkDate) {
        if (reverse) {
            Collections.reverse(statuses);
        }
        for (final Status status : statuses) {
            addStatus(status, checkLocation, checkDate);
        }
    }

    /**
     * Loads the stored details for this delivery and index on every call. When adding many
     * details, passing one shared list to addOrMergeDetail avoids the repeated loads.
     */
    public void addDetail(final int labelRes, final String text, final Delivery delivery, final int num) {
        final String val = text;
        final DeliveryDetail detail = DeliveryDetailStore.create(delivery.getId(), num, labelRes, val);
        addOrMergeDetail(detail, delivery,
                DeliveryDetailStore.load(delivery.getId(), num, false));
    }

    /**
     * Stores a detail, merging by label: an entry in details with the same index and text gets the
     * new content and is saved again. Otherwise a new row is saved and appended to details, so the
     * list keeps matching the stored rows for later calls. Invalid details are dropped.
     */
    public final void addOrMergeDetail(final DeliveryDetail detail, final Delivery delivery, final List<DeliveryDetail> details) {
        if (!DeliveryDetailStore.isValid(detail)) return;
        final String text = detail.getText();
        for (final DeliveryDetail det : details) {
            // Index and text must both match; the Integer index is compared with equals, not ==.
            if (det.getIndex().equals(detail.getIndex())) {
                if (text.equals(det.getText())) {
                    final String content = detail.getContent();
                    det.set(DeliveryDetail.CONTENT, content);
                    Database.INSTANCE.store.save(det);
                    return;
                }
            }
        }
        // The list grows only when the save succeeds, so a failed save leaves it unchanged.
        final DeliveryDetail det = DeliveryDetailStore.createFrom(delivery.getId(), detail.getIndex(), text,
                detail.getContent());
        if (Database.INSTANCE.store.save(det)) {
            details.add(det);
        }
    }

    public void addWeightKg(final String kgWeight, final Delivery delivery, final int num, final List<DeliveryDetail> list) {
        // A factor of 1.0 keeps the value as given in kilograms.
        addParsedWeight(kgWeight, 1.0, "kg", delivery, num, list);
    }

    /**
     * Parses the text as a number and formats it through addWeightValue. Text that
     * Double.parseDouble rejects is stored as is, with the unit appended. Example: "2.5" becomes
     * "2.50 kg" and "about 2" becomes "about 2 kg".
     */
    public void addParsedWeight(final String parseWeight, final double factor, final String unit, final Delivery delivery, final int num, final List<DeliveryDetail> list) {
        if (StringUtils.isEmpty(parseWeight)) return;
        try {
            final double parseDouble = Double.parseDouble(parseWeight);
            addWeightValue(parseDouble, factor, unit, delivery, num, list);
        } catch (final NumberFormatException e) {
            addWeightDetail(parseWeight, unit, delivery, num, list);
        }
    }

    public void addWeightValue(final double weight, final double factor, final String unit, final Delivery delivery, final int num, final List<DeliveryDetail> list) {
        // Zero and negative weights are skipped, so "0" adds no detail.
        if (weight <= 0) {
            return;
        }
        // The value is divided by factor and rounded to two decimals using the default locale, so
        // the decimal separator can be a comma. Example: 1500 with factor 1000 gives "1.50" or
        // "1,50".
        final String format = String.format("%.2f", weight / factor);
        addWeightDetail(format, unit, delivery, num, list);
    }

    public void addWeightDetail(final String weight, final String unit, final Delivery delivery, final int num, final List<DeliveryDetail> list) {
        if (StringUtils.isEmpty(weight)) return;
        // Value and unit are joined with a space and stored under the Weight label through
        // addOrMergeDetail, so a later weight for the same index replaces the earlier one.
        final String val = TextUtils.join(weight, unit, " ");
        final DeliveryDetail create = DeliveryDetailStore.create(delivery.getId(), num, R.string.Weight, val);
        addOrMergeDetail(create, delivery, list);
    }

    public String getPreferenceKey(final String s) {
        // Example: prefix "PROVIDER_" yields "PROVIDER_" followed by the encoded name, which is
        // the favorite key read by partitionProviders.
        return new StringBuilder(s).append(TextUtils.encode(getName())).toString();
    }

    public final List<InputField> getDetails() {
        // The list is created before loadDetails runs, so the hook can add to it through the
        // details field.
        if (details == null) {
            details = new ArrayList<>();
            loadDetails();
        }
        return details;
    }

    /**
     * Hook that fills details with the input fields this provider needs; the default leaves the
     * list empty.
     */
    public void loadDetails() {
    }

    // Collects name/value pairs of the matched tags into an encoded query string
    public String buildFormQuery(final HtmlScanner scanner, final String startMarker, final String tagStart, final String tagEnd, final boolean multiLine, final boolean includeEmpty, final String... stops) {
        final StringBuilder query = new StringBuilder();
        final ArrayList<Pair<String, String>> inputs = new ArrayList<>();
        // When a start marker is given, the scanner is moved to it first, so tags before it are
        // ignored.
        if (startMarker != null) {
            scanner.skipTo(startMarker);
        }
        // The loop ends when the scanner has no more input; stop strings passed to the scanner
        // calls limit how far each search reads.
        while (scanner.hasMore) {
            String tag;
            // In multi-line mode, lines are joined with spaces until tagEnd appears, so a tag
            // split across lines is read as one.
            if (multiLine) {
                final StringBuilder tagBuilder = new StringBuilder(scanner.skipTo(tagStart, stops));
                while (scanner.hasMore && tagBuilder.indexOf(tagEnd) == -1) {
                    tagBuilder.append(" ");
                    tagBuilder.append(scanner.nextLine(stops));
                }
                tag = TextUtils.between(tagBuilder.toString(), tagStart, tagEnd, true);
            } else {
                tag = scanner.findBetween(tagStart, tagEnd, stops);
            }
            if (StringUtils.isNotEmpty(tag)) {
                // The name attribute is preferred; the id attribute is the fallback, and a tag
                // with neither is skipped.
                String id = StringUtils.substringBetween(tag, "name=\"", "\"");
                if (StringUtils.isEmpty(id)) {
                    id = StringUtils.substringBetween(tag, "id=\"", "\"");
                    if (StringUtils.isEmpty(id)) continue;
                }

                String value = StringUtils.substringBetween(tag, "value=\"", "\"");
                // A missing or empty value skips the input unless includeEmpty is set, in which
                // case it is kept as "".
                if (StringUtils.isEmpty(value)) {
                    if (!includeEmpty) continue;
                    value = "";
                }
                // Pairs keep document order, and repeated names are kept as separate entries.
                inputs.add(new Pair<>(id, value));
            }
        }
        // Example: tags name="a" value="1" and name="b" value="x y" give "a=1&b=" followed by the
        // encoded "x y". Entries with an empty value appear as "name=" only with includeEmpty.
        for (final Pair<String, String> input : inputs) {
            if (!StringUtils.isEmpty(input.first) && (includeEmpty || !StringUtils.isEmpty(input.second))) {
                if (query.length() > 0) {
                    query.append("&");
                }
                // Names and values are HTML-unescaped first, then encoded for the query.
                query.append(TextUtils.encode(TextUtils.unescape(input.first)));
                query.append("=");
                query.append(TextUtils.encode(TextUtils.unescape(input.second)));
            }
        }
        return query.toString();
    }

    /**
     * Single-line scan with no start handling beyond the marker; inputs with empty values are
     * dropped.
     */
    public String buildSingleLineFormQuery(final HtmlScanner scanner, final String startMarker, final String tagStart, final String tagEnd, final String... stops) {
        return buildFormQuery(scanner, startMarker, tagStart, tagEnd, false, false, stops);
    }

    /**
     * These wrappers all end in formatFullAddress, passing null for the parts they leave out.
     */
    public String formatCityCountry(final String city, final String country) {
        return formatPostCodeCityCountry(null, city, country);
    }

    public String formatPostCodeCityCountry(final String postCode, final String city, final String country) {
        return formatAddressNoState(null, null, null, postCode, city, country);
    }

    public String formatPostCodeCityStateCountry(final String postCode, final String city, final String state, final String country) {
        return formatAddress(null, null, null, postCode, city, state, country);
    }

    public String formatAddressNoState(final String line1, final String line2, final String line3, final String postCode, final String city, final String country) {
        return formatAddress(line1, line2, line3, postCode, city, null, country);
    }

    public String formatAddress(final String line1, final String line2, final String line3, final String postCode, final String city, final String state, final String country) {
        return formatFullAddress(null, line1, line2, line3, postCode, city, state, country);
    }

    // Joins the non-empty parts with ", ", post code and city with a space
    public String formatFullAddress(final String extraLine, final String line1, final String line2, final String line3, final String postCode, final String city, final String state, final String country) {
        // Order: line1, extraLine, line2, line3, then "postCode city", state and country. Example:
        // formatCityCountry("Springfield", "US") gives "Springfield, US".
        final String postCodeCity = TextUtils.join(postCode, city, " ");
        return TextUtils.join(TextUtils.join(TextUtils.join(TextUtils.join(TextUtils.join(TextUtils.join(line1, extraLine, ", "), line2, ", "), line3, ", "), postCodeCity, ", "), state, ", "), country, ", ");
    }

    /**
     * Extracts a parameter's value without reading to the end when no "&" follows.
     */
    public String getUrlParam(final String url, final String name) {
        return extractUrlParam(url, name, false);
    }

    /**
     * Takes the text between start and end via TextUtils.between, passing toEnd through, and
     * cleans the result.
     */
    public String extractDecoded(final String text, final String start, final String end, final boolean toEnd) {
        return TextUtils.clean(TextUtils.between(text, start, end, toEnd));
    }

    public String extractUrlParam(final String url, final String name, final boolean toEnd) {
        // Example: url "t?x=1&y=2" with name "x" gives the text between "x=" and "&", which is
        // "1".
        return extractDecoded(url, name + "=", "&", toEnd);
    }

    /**
     * Parses with the given format and returns the date only if RelativeDate reports it lies in
     * the future; otherwise, or when parsing fails, it returns null.
     */
    public RelativeDate parseRelativeDate(final DateFormat dateFormat, final String s) {
        final RelativeDate d = RelativeDate.create(DateParser.parse(dateFormat, s), true);
        if (d != null && d.isInFuture())
            return d;
        else
            return null;
    }

    public RelativeDate parseRelativeDateUs(final String format, final String s) {
        // Uses US locale so month and day names in English parse regardless of the device locale.
        return parseRelativeDateLocale(format, s, Locale.US);
    }

    public RelativeDate parseRelativeDateLocale(final String format, final String s, final Locale localeUs) {
        // Builds the DateFormat from the pattern and locale via DateParser.formatFor, then applies
        // the future-only rule.
        return parseRelativeDate(DateParser.formatFor(format, localeUs), s);
    }

    public String resolveUrl(String requestUrl, final String baseUrl, final String pathPrefix) {
        if (StringUtils.startsWithIgnoreCase(requestUrl, "data:")) return requestUrl;
        if (StringUtils.isNotEmpty(requestUrl)) {
            requestUrl = requestUrl.replace("&amp;", "&");
        }
        if (!StringUtils.startsWith(requestUrl, "http")) {
            if (!StringUtils.startsWith(requestUrl, pathPrefix)) {
                requestUrl = pathPrefix + requestUrl;
            }
            requestUrl = baseUrl + requestUrl;
        }
        return requestUrl;
    }

    public String getUserAgent() {
        // Fixed desktop browser user agent, sent by executeRequest; an override returning null
        // sends no User-Agent header from this step.
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36";
    }

    /**
     * Sort order: the unknown provider first, then, if usage sorting is on, the higher usageCount
     * first, then the display name ignoring case.
     */
    @Override
    public int compareTo(final Object o) {
        final Provider provider = (Provider) o;
        final int id = getId();
        int result = 0;
        // The unknown provider always sorts first
        if (id == R.string.Unknown) {
            if (provider.getId() != R.string.Unknown) {
                result = -1;
            }
        } else if (provider.getId() == R.string.Unknown) {
            result = 1;
        } else {
            if (sortByUsage == null) {
                sortByUsage = Prefs.getPreferences().getBoolean("PROVIDER_SORT_BY_USAGE", false);
            }
            if (sortByUsage) {
                // The sign is negated to sort in descending order. Example: usage 5 against 2
                // gives -1, so the more used provider comes first; equal counts fall through to
                // the name comparison.
                result = -usageCount.compareTo(provider.usageCount);
                if (result != 0) {
                    return result;
                }
            }
            result = getDisplayName().compareToIgnoreCase(provider.getDisplayName());
        }
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality rests on the id alone, matching isSameProvider.
        return o instanceof Provider && ((Provider) o).getId() == getId();
    }

    @Override
    public String toString() {
        // Returns the resource name, which is also the key in providersByName.
        return getName();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Only the id is written, and flags are ignored; ProviderCreator reads it back in the same
        // order.
        parcel.writeInt(getId());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception, checked or not, is thrown
        // unchanged. Because the method never returns, callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Listener whose only working callback is startUpdate; the other callbacks do nothing.
     */
    public static class DefaultTaskListener implements TrackingHelper.Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void startUpdate(final Context context, final Delivery delivery, final int i, final String loadContent, final String string) {
            // A non-empty string is used as a format pattern with loadContent as its argument.
            // Example: "Loading %s" with "X" gives "Loading X". Otherwise loadContent is used as
            // is.
            final String content = StringUtils.isNotEmpty(string) ? String.format(string, loadContent) : loadContent;
            final AsyncTask<Delivery, Object, Object> task = new UpdateTask(context, null, i, content);
            // The thread pool executor lets this update run in parallel with other AsyncTasks
            // instead of queueing on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delivery);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onRequest(final Request.Builder builder) {
        }
    }

    public static class ProviderCreator implements Parcelable.Creator<Provider> {
        @Override
        public Provider createFromParcel(final Parcel in) {
            // Reads the id written by writeToParcel and returns the shared registry instance, or
            // null when no provider has that id.
            return forId(in.readInt());
        }

        @Override
        public Provider[] newArray(final int size) {
            // Array of nulls of the requested size, as Parcelable.Creator requires.
            return new Provider[size];
        }
    }
}
