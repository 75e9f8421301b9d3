/*
 * Keeps a fixed catalogue of camera providers and answers lookups against it. It lists make/model
 * labels and categories for pickers, finds the provider that claims a label, and creates a camera
 * through that provider. The constructor calls addProvider once per entry. Each call appends the
 * provider to an ordered list and files its category and make/model into raw lists, sets and
 * per-category buckets, split by the web-cam capability bit. Sorted arrays are built lazily by
 * buildArrayLists on the first read and are rebuilt only after a later addProvider clears the
 * cache. getProvider scans the ordered list, so registration order decides which provider wins a
 * label, and the text helpers read everything through the shared instance that getSingleton
 * returns.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361;
import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361P2pPort;
import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361v2;
import com.obmetra.webcamdrivers.cameras.impl.Camera3xLogicVigilServer;
import com.obmetra.webcamdrivers.cameras.impl.Camera4uCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAbelCamWebCamServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAbelCamWebCamServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAbsMegaCamSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraActi;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiNvrH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiveWebcam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAgileMeshG2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAirshipDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAl9211;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAlcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingSx071VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAndroidWebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264Alternate;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinMjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraApcNetbotz;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicADvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicAS0401R1;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicAS0401R23;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproDvr3016;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproLc74xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproVsSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraArecontAvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraArgusSurveillanceDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraArlottoAr1500;
import com.obmetra.webcamdrivers.cameras.impl.CameraAsip7000emSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAstakMole;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTech7xxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvc791;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvi201z;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvn80x;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaEbEhH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaEbEhSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaNvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvigilonHdH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9000n9100Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9100B;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9360;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosysKamera9060Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosysKamera9070Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsHd1024;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsSysMPixSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsSysMpix2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis2400Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis2401Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis241Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxisMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxisSharedCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraBaslerIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraBaslerIpCamera2;
import com.obmetra.webcamdrivers.cameras.impl.CameraBeachCamsGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraBewanIcam200g;
import com.obmetra.webcamdrivers.cameras.impl.CameraBlueIris;
import com.obmetra.webcamdrivers.cameras.impl.CameraBlueIris3;
import com.obmetra.webcamdrivers.cameras.impl.CameraBlueIris3H264;
import com.obmetra.webcamdrivers.cameras.impl.CameraBluecherryDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBosch400Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBosch400DvrH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraBreakFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraBrickComIpCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraBvusaDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBwaDiRexProDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCTRingH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCanonSharedCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraCanonVbC50iSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraCanonVbC60Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraCellinxNVSIPCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraChildrenView;
import com.obmetra.webcamdrivers.cameras.impl.CameraChubbDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCip06Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoCivsIpc2611;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoVc240;
import com.obmetra.webcamdrivers.cameras.impl.CameraClintonCeDvr1600;
import com.obmetra.webcamdrivers.cameras.impl.CameraCollegeCamsGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraCompro;
import com.obmetra.webcamdrivers.cameras.impl.CameraContaCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraConvisionIpVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraConvisionV100VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraCreativeLiveWireless;
import com.obmetra.webcamdrivers.cameras.impl.CameraCynixIvs100;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvrRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaWatchnet;
import com.obmetra.webcamdrivers.cameras.impl.CameraDico800;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigiItWebRms;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigiVueEdvEx;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalEyeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogIV3377Wtir;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmax480Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxTcpDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigixVideo;
import com.obmetra.webcamdrivers.cameras.impl.CameraDivisDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2121Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2230;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2kTo5kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs3110;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs5610;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs900to1kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs950Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDvr2010Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraDynaColorIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraEVigiloDvrNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEasyNF2611B;
import com.obmetra.webcamdrivers.cameras.impl.CameraEavsPhonePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraEclipseEclSP300;
import com.obmetra.webcamdrivers.cameras.impl.CameraEcoDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIC3010;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIc9000Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc400Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraEmstoneSentry24Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEneoNld1401;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv3000;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv8580;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEvXx5x;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEvXx5xH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEcorDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdsrSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdvr16D1;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdvr9di;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdvsEdvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEvoCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraExacqVisionDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraExelonSt4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEyemaxHx08Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEzSyscomPcCardDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraFalconLxDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraFixThatFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch1150;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch11xxRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlickrFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoodTecSolutions;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFuhoHa1648;
import com.obmetra.webcamdrivers.cameras.impl.CameraFulixFxr3008;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotN1000;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotNc1200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeDigia2;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeneric9808DvrCard;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenius300R;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovision702;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraGkbP6620;
import com.obmetra.webcamdrivers.cameras.impl.CameraGlobeTeckH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGo1984Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGoscamDigitusSwann;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandstreamVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandtecMegaCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandtecWifiCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraHamaEdimaxLogilink;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechHnc230;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechHnc300n320Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechNc200n220Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraHdlHmegHikvision;
import com.obmetra.webcamdrivers.cameras.impl.CameraHdlHmegHikvisionRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraHeeToo;
import com.obmetra.webcamdrivers.cameras.impl.CameraHeiTelServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraHesavisionTcn20Bm;
import com.obmetra.webcamdrivers.cameras.impl.CameraHiSiliconRtspTcpDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikDvr84;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionDs2Cd8153Fe;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016B;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016BCellPort;
import com.obmetra.webcamdrivers.cameras.impl.CameraHoneywellHdrpPerformanceSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraHr04Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHr04Dvr2;
import com.obmetra.webcamdrivers.cameras.impl.CameraHtmlAnvViewDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHungtek;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntDvr08CH;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntHlc81i;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntHwsDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraICAMView2;
import com.obmetra.webcamdrivers.cameras.impl.CameraICRealtimeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraICRealtimeMaxDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraICanTekICanView;
import com.obmetra.webcamdrivers.cameras.impl.CameraICanTekMyDvrISeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraICatcherConsole;
import com.obmetra.webcamdrivers.cameras.impl.CameraIDvr4000;
import com.obmetra.webcamdrivers.cameras.impl.CameraIGuardICAMView;
import com.obmetra.webcamdrivers.cameras.impl.CameraIQinVision;
import com.obmetra.webcamdrivers.cameras.impl.CameraISpy;
import com.obmetra.webcamdrivers.cameras.impl.CameraIView42;
import com.obmetra.webcamdrivers.cameras.impl.CameraIViewPcCardDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraIcyBoxIbCam200x;
import com.obmetra.webcamdrivers.cameras.impl.CameraIcyBoxIbCam200xRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraImogenKerbyCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraIndigoSecurityHdxxP;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinet;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinetMvw100;
import com.obmetra.webcamdrivers.cameras.impl.CameraInternetEyeIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraItxKmwSpes01;
import com.obmetra.webcamdrivers.cameras.impl.CameraJdldsCore;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcVnSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcVnSeriesH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcVnT216vpru;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcWebVNetworks;
import com.obmetra.webcamdrivers.cameras.impl.CameraKodicom4400Diginet;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneCameraServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneFcs3091;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneType5;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54Gc;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54Gca;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLogitechAlert;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLNxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLnz4001;
import com.obmetra.webcamdrivers.cameras.impl.CameraLumeneraIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMaceEdr4011N;
import com.obmetra.webcamdrivers.cameras.impl.CameraMammothTechH264DvrCard;
import com.obmetra.webcamdrivers.cameras.impl.CameraMammothTechH264DvrCard2;
import com.obmetra.webcamdrivers.cameras.impl.CameraMarmitekRobocam21;
import com.obmetra.webcamdrivers.cameras.impl.CameraMayGionIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMayGionIpCameraV3;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritDvr3xxNdr1xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritHdCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritLilinPdr400;
import com.obmetra.webcamdrivers.cameras.impl.CameraMesaDvhDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNcr870;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNdf831;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNic836;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp5523W;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp55xxHtm;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicrosevenM7Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMilestoneXProtect;
import com.obmetra.webcamdrivers.cameras.impl.CameraMjpgStreamer;
import com.obmetra.webcamdrivers.cameras.impl.CameraMobotixMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraMonopriceH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMonopriceH264DvrMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraNetMediaIViewHD;
import com.obmetra.webcamdrivers.cameras.impl.CameraNetgearNvr30;
import com.obmetra.webcamdrivers.cameras.impl.CameraNeugentLPjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraNeugentLPmjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuSpectraType2;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuSpectraType3;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuuoDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuvicoEdDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNvs1011Wr;
import com.obmetra.webcamdrivers.cameras.impl.CameraOpenEyeESeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraOpenEyeIDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraOpenEyeXSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraOptivision;
import com.obmetra.webcamdrivers.cameras.impl.CameraOritePt300;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBbDirectPtz;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBlKxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd220;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd500;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjNd400;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjNt304;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjRt416;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvNp240;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoNetWithSpectra;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSarixIMS0;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSpectraIvIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSpectraIvIpCamera2;
import com.obmetra.webcamdrivers.cameras.impl.CameraPiczel350x;
import com.obmetra.webcamdrivers.cameras.impl.CameraPinetronPdrXmDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixord1xx2xxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixordP1401VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixordServerSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlanetIcaHm230;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlanexCsTx04;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlustekSlim240Nvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraPowerTelecommJupiter;
import com.obmetra.webcamdrivers.cameras.impl.CameraProTalkPTDoor01Cav;
import com.obmetra.webcamdrivers.cameras.impl.CameraProbePtiH2100;
import com.obmetra.webcamdrivers.cameras.impl.CameraProvideoWcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraQnapVioStor4012;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeDvrMediaPort;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeQt426;
import com.obmetra.webcamdrivers.cameras.impl.CameraRemoteEyesDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraRifatronMmDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraRimax7200;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsung;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsung2;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungShr1041;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungShr5082;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSmeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSnc550;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSntVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSrd;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSrn;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungStw;
import com.obmetra.webcamdrivers.cameras.impl.CameraSanyoDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSanyoVccHd5600p;
import com.obmetra.webcamdrivers.cameras.impl.CameraSanyoVccSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraSecuritySpy;
import com.obmetra.webcamdrivers.cameras.impl.CameraSeteyeAnc818Ge;
import com.obmetra.webcamdrivers.cameras.impl.CameraSharx;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109H;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtspOld;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixinGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixinIp06_3Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraSiemensCcis1425;
import com.obmetra.webcamdrivers.cameras.impl.CameraSiemensCcms1315;
import com.obmetra.webcamdrivers.cameras.impl.CameraSony;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonyRz30;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonySncMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonySntV704;
import com.obmetra.webcamdrivers.cameras.impl.CameraSparklanCas670;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoRsDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThMpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThSamsung;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotExpressVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotNetcamSCnXL;
import com.obmetra.webcamdrivers.cameras.impl.CameraSudH246;
import com.obmetra.webcamdrivers.cameras.impl.CameraSumasSmDv16Gn11;
import com.obmetra.webcamdrivers.cameras.impl.CameraSuperCircuitsBlkIps101;
import com.obmetra.webcamdrivers.cameras.impl.CameraSuperDvrTdSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr168600;
import com.obmetra.webcamdrivers.cameras.impl.CameraTalosIPCameraH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozMpeg4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTelesteMpxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraTfs1612;
import com.obmetra.webcamdrivers.cameras.impl.CameraTibetsystemH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTimhilloneH264WebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraTinyCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraTomTechNyx;
import com.obmetra.webcamdrivers.cameras.impl.CameraTomTechXQ;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb01a11a;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb15a21a;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsAustralia;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsBelgium;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsFinland;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsHongKong;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsIndonesia;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsSingapore;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsAk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsIn;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMa;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMt;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsNy;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsOk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsTn;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrekAiBall;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp100n200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp110;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp201Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp301Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp410n422Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrueHDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraTwitterFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiAirCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiAirCamRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnitekUdrDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknown8204Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDn9104HfDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownFoscamLookalike1;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownIpq1658X;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownJa7216nc;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownPtcam18;
import com.obmetra.webcamdrivers.cameras.impl.CameraVeoVidiOriteSweex;
import com.obmetra.webcamdrivers.cameras.impl.CameraVerintNextivaS18xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoIQCrd208;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoIQiCvrHd;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoInsight;
import com.obmetra.webcamdrivers.cameras.impl.CameraVidiObserverXT;
import com.obmetra.webcamdrivers.cameras.impl.CameraVigilantRgsServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisionGs;
import com.obmetra.webcamdrivers.cameras.impl.CameraVitekVTH160;
import com.obmetra.webcamdrivers.cameras.impl.CameraVitekVTH160Mpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotek7000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotek8000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekNr8x01;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekPt3112n3122Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekPz71x1;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVs2403Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVs8401;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVt2000n3000n6000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVonnicDksy0804d;
import com.obmetra.webcamdrivers.cameras.impl.CameraVponDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837v2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebDiginet5;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebcamXp;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard2Ch4;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardPanasonicWjHl204;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardRevoR4Dvr3;
import com.obmetra.webcamdrivers.cameras.impl.CameraWisonA5P201;
import com.obmetra.webcamdrivers.cameras.impl.CameraWowWeeRovio;
import com.obmetra.webcamdrivers.cameras.impl.CameraXtsNvr16;
import com.obmetra.webcamdrivers.cameras.impl.CameraYCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYawCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd1080;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamOriginal;
import com.obmetra.webcamdrivers.cameras.impl.CameraYoics;
import com.obmetra.webcamdrivers.cameras.impl.CameraYokoTechRyk9324N;
import com.obmetra.webcamdrivers.cameras.impl.CameraYokoTechRykip8dh;
import com.obmetra.webcamdrivers.cameras.impl.CameraZavio;
import com.obmetra.webcamdrivers.cameras.impl.CameraZavioB7210;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UV;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106UV;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106_2;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9116UvdhMobilePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminder;
import com.obmetra.webcamdrivers.cameras.impl.CameraZonetZvc7611;
import com.obmetra.webcamdrivers.cameras.impl.CameraZonetZvc7640;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the whole registry in instance fields. The shared instance comes from getSingleton, but
 * the protected constructor lets a subclass build another one. In that case the three text helpers
 * at the end still read from the singleton, not from the instance they are called on.
 */
public class CameraFactory {
	/**
	 * Volatile so that a thread which sees this field as non-null in getSingleton's unlocked check
	 * also sees every collection the constructor filled. Without it, double-checked locking could
	 * hand out a reference before the provider lists are visible to that thread.
	 */
	static volatile CameraFactory g_singleton;
	/**
	 * Every provider in the order addProvider received it; duplicates are kept. getProvider scans
	 * this list front to back, so position is the only tie-breaker when more than one provider
	 * accepts a label.
	 */
	ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<CameraProviderInterface>();
	/**
	 * Category to make/model labels, each list in insertion order and holding both web and IP
	 * labels. It is the unsorted source that buildArrayLists copies and sorts into
	 * _categorizedProviders; the lists themselves are never sorted.
	 */
	Map<String, List<String>> _preCategorizedProviders = new HashMap<String, List<String>>();
	/**
	 * Make/model labels of providers without the web-cam capability. As a List it keeps
	 * duplicates, and buildArrayLists sorts it in place before copying it to _ipCameraMakeModels.
	 */
	List<String> _preIpCams = new ArrayList<String>();
	/**
	 * Categories of non-web providers. As a Set it stores each category once however many
	 * providers share it, and the constructor seeds it with " All Brands" before any provider is
	 * filed.
	 */
	Set<String> _preIpCamCategories = new HashSet<String>();
	/**
	 * Sorted snapshot of the web labels returned by getCameraMakeModels(true). It is null until
	 * the first buildArrayLists and refreshed only when a rebuild runs.
	 */
	String[] _webCameraMakeModels;
	/**
	 * Web-cam counterpart of _preIpCams. It is assigned in the constructor rather than here, so it
	 * is null until the constructor body starts.
	 */
	List<String> _preWebCams;
	/**
	 * Sorted snapshot of the IP labels returned by getCameraMakeModels(false). It is null until
	 * the first build.
	 */
	String[] _ipCameraMakeModels;
	/**
	 * Sorted web category names returned by getCameraCategories(true). It can be empty when no
	 * provider reports the web-cam capability.
	 */
	String[] _webCamCategories;
	/**
	 * Sorted IP category names returned by getCameraCategories(false). After a build it always
	 * holds at least the seeded " All Brands".
	 */
	String[] _ipCamCategories;
	/**
	 * Sorted label arrays keyed by category, and also the cache flag for every derived array. Null
	 * means stale: addProvider sets it to null, and buildArrayLists rebuilds only when it finds
	 * null.
	 */
	Map<String, String[]> _categorizedProviders;
	/**
	 * Web-cam counterpart of _preIpCamCategories, also assigned in the constructor. It has no
	 * seeded entry.
	 */
	Set<String> _preWebCamCategories;

	/**
	 * In the shown code only getSingleton calls this, and it registers the entire catalogue
	 * eagerly. The first getSingleton call therefore builds every provider object below while
	 * holding the class lock. Nothing is sorted here: each addProvider only appends to the raw
	 * lists and sets, and the sorted arrays wait until the first reader triggers buildArrayLists.
	 */
	protected CameraFactory() {
		// Seeds the IP category set before any provider is filed, so this entry exists even if no
		// IP provider is registered. It begins with a space, which is below every letter and
		// digit. Under the case-insensitive sort it therefore precedes brand names, and against "
		// Generic URL" or " Unknown Brand" the comparison reaches 'A' against 'G' or 'U', so it
		// still comes first.
		_preIpCamCategories.add(" All Brands");
		// These two collections are created here, while the IP ones come from field initializers,
		// which Java runs before the constructor body. Either way they must exist before the first
		// addProvider below. That method adds to them whenever a provider reports the web-cam
		// capability, so moving these assignments after the registrations would throw a
		// NullPointerException at the first such provider.
		_preWebCams = new ArrayList<String>();
		_preWebCamCategories = new HashSet<String>();
		// From here on, the order of these calls is the order of the provider list. getProvider
		// returns the first provider whose supportsCamera accepts a label, so if two providers
		// below could claim the same label, the earlier line wins. Reusing a class, as on these
		// three lines, creates a separate provider object per call, each built from its own pair
		// of strings.
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BB Series"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BL Series"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic KX Series"));
		// Axis labels are spread over several classes: web cam, 2400 and 2401 servers here, with M
		// Series, 241S, Q7xxx and public web cam further down. The shared first argument does not
		// choose the class; the label a caller later passes to getProvider does, through whichever
		// provider accepts it first.
		addProvider(new CameraAxis.CameraProvider("Axis", "Axis Web Cam"));
		addProvider(new CameraAxis2400Server.CameraProvider("Axis", "Axis 2400 Server Series"));
		addProvider(new CameraAxis2401Server.CameraProvider("Axis", "Axis 2401 Server Series"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony Web Cam"));
		// These three labels share one class. The case-insensitive sort compares character by
		// character, not by numeric value. Among strings like these, "DLink DCS-1000 Series" sorts
		// before "DLink DCS-900 Series", because the first differing characters are '1' and '9'.
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-900 Series"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-920 Series"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-1000 Series"));
		// A class can serve labels of other brands. Here the DLink DCS-900 class is also
		// registered under Conceptronic and Elro strings. What addProvider files for each entry is
		// whatever that provider object's getCategory and getCameraMakeModel return, read
		// separately for each object.
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Conceptronic", "Conceptronic C54NETCAM"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Elro", "Elro C800"));
		// This class appears under many first arguments, here and further down: Conceptronic,
		// Marmitek, Airlink, A-Link, Swann, Allnet, Fitivision and Digicom. Each call adds one
		// more independent entry to the provider list.
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Conceptronic", "Conceptronic C54NETCAM2"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP RoboCam 21"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Airlink", "Airlink AICN500 Series"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Airlink", "Airlink SkyIPCam 747 Series"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("A-Link", "A-Link IPC1"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("A-Link", "A-Link IPC2"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Swann", "Swann IP-3G ConnectCam 1000"));
		addProvider(new CameraDlinkDcs950Series.CameraProvider("DLink", "DLink DCS-950 Series"));
		addProvider(new CameraDlinkDcs950Series.CameraProvider("Digitus", "Digitus DN-16030"));
		// DLink labels go to several different classes across the catalogue, including this one,
		// the DCS-2121 class, the DCS-950 class, the DCS-5610 class and the DCS-2230 class. The
		// specific label, not the brand string, decides which class getProvider returns.
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DVS-301 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2000 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2100 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2120 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-3220 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-3420 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-5220 v2"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-5300 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-6620 Series"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("Linksys", "Linksys WVC Series"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("LevelOne", "LevelOne 0010/0020"));
		addProvider(new CameraLinksysWvc54GSeries.CameraProvider("Linksys", "Linksys WVC54G Series"));
		// Airlink strings are split over several classes: TRENDnet IP100/200, IP301 and IP410/422
		// here and below, Marmitek RoboCam 21 earlier, and others later. Any sorted output groups
		// them by category and label text, not by class.
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Airlink", "Airlink AIC250 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Airlink", "Airlink AICAP650 Series"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP100/200/400 Series"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Marmitek", "Marmitek IP RoboCam 8"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Repotec", "Repotec RP-VP370"));
		addProvider(new CameraTrendNetIp201Series.CameraProvider("TRENDnet", "TRENDnet TV-IP201 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP212 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP312 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP410 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP422 Series"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Hawking Tech", "Hawking Tech HNC300 Series"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Hawking Tech", "Hawking Tech HNC320 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("Hawking Tech", "Hawking Tech NC200 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("Hawking Tech", "Hawking Tech NC220 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("SparkLan", "SparkLan CAS-330"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Vivotek", "Vivotek PT3112/3122 Series"));
		addProvider(new CameraGadspotN1000.CameraProvider("Gadspot", "Gadspot N1000"));
		addProvider(new CameraGadspotN1000.CameraProvider("TP-Link", "TP-Link TL-SC3130"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", "Vivotek VT-2000/3000/6000 Series"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Eyseo", "Eyseo TV7230, TV7240"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("OvisLink", "OvisLink OC-600/800"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Planex", "Planex CS-WMV02"));
		// The Vivotek 7000 class is reused far beyond Vivotek strings: ABUS, LevelOne, DLink,
		// Toshiba, Linksys and Cisco entries all construct it. Changing that class therefore
		// affects every one of those labels at once.
		addProvider(new CameraVivotek7000Series.CameraProvider("Vivotek", "Vivotek 7xxx Series"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("AVIOSYS", "AVIOSYS 9000/9100 Series"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("AVIOSYS", "AVIOSYS Kamera 9060 Series"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("Swann", "Swann Max-IP-Cam"));
		addProvider(new CameraAviosysKamera9070Series.CameraProvider("AVIOSYS", "AVIOSYS Kamera 9070 Series"));
		addProvider(new CameraCanonVbC50iSeries.CameraProvider("Canon", "Canon VB-C50i/C50iR Series"));
		addProvider(new CameraElmoPtc200Series.CameraProvider("Elmo", "Elmo PTC-200 Series"));
		addProvider(new CameraElmoPtc400Series.CameraProvider("Elmo", "Elmo PTC-400 Series"));
		addProvider(new CameraGadspotNc1200Series.CameraProvider("Gadspot", "Gadspot NC-1200 Series"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Gadspot", "Gadspot NC-1000/1600 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-2121 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-3410 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-2102 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP512"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("SparkLan", "SparkLan CS-673"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-1130 Series"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP240"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NM100"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NS324"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP244"));
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix M Series"));
		// This is the only registration in the constructor built with no arguments. Its category
		// and make/model come entirely from the provider class, so its place in the sorted arrays
		// cannot be read from this line.
		addProvider(new CameraGenericUrlImage.CameraProvider());
		addProvider(new CameraIntellinet.CameraProvider("Intellinet", "Intellinet Camera"));
		addProvider(new CameraSamsung.CameraProvider("Samsung", "Samsung Camera"));
		addProvider(new CameraAvsSysMPixSeries.CameraProvider("AVS", "AVS Systems MPix Series"));
		addProvider(new CameraEvoCam.CameraProvider("EvoCam", "EvoCam"));
		// Shixin strings are served by two classes here, with three more Shixin-related classes
		// further down. The "v1" and "v2" suffixes in the second arguments are what separate
		// entries that share a brand.
		addProvider(new CameraShixinIp06_3Series.CameraProvider("Shixin", "Shixin IP06 v1"));
		addProvider(new CameraShixinGeneric.CameraProvider("Shixin", "Shixin IP06 v2"));
		addProvider(new CameraShixinGeneric.CameraProvider("Shixin", "Shixin IP Series (Generic)"));
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam"));
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam (aac)"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Veo/Vidi", "Veo/Vidi Observer IP"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Orite", "Orite IP-301"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Sweex", "Sweex IP Network Camera"));
		addProvider(new CameraVidiObserverXT.CameraProvider("Vidi", "Vidi Observer XT"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Airlink", "Airlink AICP310 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("TRENDnet", "TRENDnet TV-IP301 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Repotec", "Repotec RP-VP700"));
		addProvider(new CameraGeovisionServer.CameraProvider("Dtt", "Dtt Surveillance"));
		// The Geovision Server class is registered for Dtt, Geovision and NetZEye strings in a
		// row, and later for Active Vision and "Geovision 8.x". Their relative order matters only
		// to getProvider, and only if one provider's supportsCamera accepts another's label.
		addProvider(new CameraGeovisionServer.CameraProvider("Geovision", "Geovision Server"));
		addProvider(new CameraGeovisionServer.CameraProvider("NetZEye", "NetZeye DVR System"));
		addProvider(new CameraHeiTelServer.CameraProvider("HeiTel", "HeiTel Server"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Goscam", "Goscam IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Digitus", "Digitus IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Swann", "Swann IP Camera"));
		// Some strings begin with a digit, like "4UCAM IP Camera" here or "3xLogic", "1King" and
		// "7Links" below. Digits sit between the space and the letters in the comparator, so such
		// strings sort after any leading-space entry but before names starting with 'A'.
		addProvider(new Camera4uCam.CameraProvider("4UCAM", "4UCAM IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Edimax", "Edimax IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Gadspot", "Gadspot NC800"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("BluePix", "BluePix Bluestork IPCAM"));
		addProvider(new CameraSharx.CameraProvider("Sharx", "Sharx"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("QNAP", "QNAP ICS-1013"));
		addProvider(new CameraWebcamXp.CameraProvider("WebcamXP", "WebcamXP"));
		addProvider(new CameraToshibaWb01a11a.CameraProvider("Toshiba", "Toshiba IK-WB01A"));
		addProvider(new CameraToshibaWb01a11a.CameraProvider("Toshiba", "Toshiba IK-WB11A"));
		addProvider(new CameraToshibaWb15a21a.CameraProvider("Toshiba", "Toshiba IK-WB15A"));
		addProvider(new CameraToshibaWb15a21a.CameraProvider("Toshiba", "Toshiba IK-WB21A"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Toshiba", "Toshiba IK-WB02A"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Toshiba", "Toshiba IK-WR01A"));
		addProvider(new CameraLinksysWvc54Gca.CameraProvider("Linksys", "Linksys WVC54GCA"));
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Vilar/Vipcam", "Vilar/Vipcam VS-IPC1002"));
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", "Opticam IP Camera"));
		addProvider(new CameraYawCam.CameraProvider("Yawcam", "Yawcam Webcam"));
		addProvider(new CameraGenius300R.CameraProvider("Genius", "Genius 300R"));
		addProvider(new CameraAsip7000emSeries.CameraProvider("ASIP", "ASIP 7000EM Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", "IPUX ICS-1310"));
		addProvider(new CameraOptivision.CameraProvider("Optivision", "Optivision OV Series"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Rimax", "Rimax 7100"));
		addProvider(new CameraRimax7200.CameraProvider("Rimax", "Rimax 7200"));
		addProvider(new CameraGrandtecWifiCam.CameraProvider("Grandtec", "Grandtec Wifi Cam"));
		addProvider(new CameraAbsMegaCamSeries.CameraProvider("ABS", "ABS MegaCam 3Series"));
		addProvider(new CameraAbsMegaCamSeries.CameraProvider("ABS", "ABS MegaCam 4Series"));
		addProvider(new CameraFlexWatch.CameraProvider("FlexWatch", "FlexWatch DVR"));
		addProvider(new CameraPixordServerSeries.CameraProvider("Pixord", "Pixord 4000 Server Series"));
		addProvider(new CameraPixord1xx2xxSeries.CameraProvider("Pixord", "Pixord 100 Series"));
		addProvider(new CameraPixord1xx2xxSeries.CameraProvider("Pixord", "Pixord 200 Series"));
		addProvider(new CameraHuntHlc81i.CameraProvider("Asoni", "Asoni 4xx Series"));
		addProvider(new CameraAvTechServer.CameraProvider("AVTECH", "AVTECH DVR"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7230"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", "Vivotek PT7131/PT7135/PT7137"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("AVTECH", "AVTECH 7xx DVR Series"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("CPCAM", "CPCAM 5xx DVR Series"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("TSM", "TSM CCTVDVR MPEG4"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Airlink", "Airlink SkyIPCam 777 Series"));
		// CameraFoscamFiSeries is constructed under many different brands from here to near the
		// end of the catalogue. Every call is its own provider object, and getProvider returns the
		// first one that accepts a given label, so adding a new brand to this class later in the
		// list cannot take over an earlier label the class already matches.
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8908W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Solwise", "Solwise SEC-C1062"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("ICam", "ICam I908W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("BiQu", "BiQu F-Series"));
		// Several first arguments begin with a space, as " Unknown Brand" does here. If such a
		// string ends up as a category, it sorts ahead of every category starting with a letter or
		// digit. Against " All Brands" and " Generic URL" it compares 'U' with 'A' and 'G', so it
		// falls last of the three.
		addProvider(new CameraFoscamFiSeries.CameraProvider(" Unknown Brand", "IPCAM1, IPCAM2"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8904W"));
		addProvider(new CameraVivotek7000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7230 v2"));
		addProvider(new CameraVivotek7000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7206"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1030/2030"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1040/2040"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1060/2060"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1070/2070"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 3021"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 5011"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 5030"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Hama", "Hama M360"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", "Logilink WC0007"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-7000"));
		addProvider(new CameraSeteyeAnc818Ge.CameraProvider("Seteye", "Seteye ANC818GE"));
		addProvider(new CameraSonySncMSeries.CameraProvider("Sony", "Sony SNC-M1/M3 Series"));
		// The two Avermedia calls use different classes, and further down Avermedia strings also
		// build SEB DVR, SEB Mobile and EH H.264 classes. Each label must be matched by the
		// intended provider through its own supportsCamera.
		addProvider(new CameraAvermediaNvSeries.CameraProvider("Avermedia", "Avermedia NV Series"));
		addProvider(new CameraAvermediaEbEhSeries.CameraProvider("Avermedia", "Avermedia EB/EH Series"));
		addProvider(new CameraPiczel350x.CameraProvider("Piczel", "Piczel 3500/3505"));
		addProvider(new CameraMayGionIpCamera.CameraProvider("MayGion", "MayGion IP Camera"));
		addProvider(new CameraCanonVbC60Series.CameraProvider("Canon", "Canon VB-C60 Series"));
		addProvider(new CameraCanonVbC60Series.CameraProvider("Canon", "Canon VB-C500D Series"));
		addProvider(new CameraDlinkDcs3110.CameraProvider("DLink", "DLink DCS-3110 Series"));
		addProvider(new CameraHungtek.CameraProvider("Hungtek", "Hungtek WiFi Cam"));
		addProvider(new CameraIGuardICAMView.CameraProvider("IGuard", "IGuard 380E"));
		addProvider(new CameraIGuardICAMView.CameraProvider("IGuard", "IGuard 270E"));
		addProvider(new CameraIGuardICAMView.CameraProvider("ICAMView", "ICAMView"));
		addProvider(new CameraIGuardICAMView.CameraProvider("Lorex", "Lorex IPSC Series"));
		addProvider(new CameraEcoDvr.CameraProvider("Dedicated Micros", "Dedicated Micros Eco DVR"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("LevelOne", "LevelOne 1010/2010"));
		addProvider(new CameraSanyoVccSeries.CameraProvider("Sanyo", "Sanyo VDC Series"));
		addProvider(new CameraAvTechAvSeries.CameraProvider("AVTECH", "AVTECH AVx 322"));
		addProvider(new CameraAvTechAvSeries.CameraProvider("Allnet", "Allnet ALL2297"));
		addProvider(new CameraIQinVision.CameraProvider("IQinVision", "IQinVision IP Cams"));
		addProvider(new CameraLorexLNxSeries.CameraProvider("Lorex", "Lorex LNx Ip Cams"));
		addProvider(new CameraCip06Series.CameraProvider("CIP", "CIP-06"));
		addProvider(new CameraBlueIris.CameraProvider("Blue Iris", "Blue Iris"));
		addProvider(new CameraFoodTecSolutions.CameraProvider("FoodTec Solutions", "FoodTec Solutions"));
		// Three different classes are built with the same "Photo Feed" first argument, and a
		// fourth appears a few lines below. Sharing that string does not make them share
		// behaviour; only the bucket they land in, if their getCategory values match.
		addProvider(new CameraFlickrFeed.CameraProvider("Photo Feed", "Photo Feed: Flickr.com"));
		addProvider(new CameraTwitterFeed.CameraProvider("Photo Feed", "Photo Feed: Twitter.com"));
		addProvider(new CameraBreakFeed.CameraProvider("Photo Feed", "Photo Feed: Break.com"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek 8161"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP50/70"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP530"));
		addProvider(new CameraLevelOneCameraServer.CameraProvider("LevelOne", "LevelOne FCS-500x Camera Server"));
		addProvider(new CameraFixThatFeed.CameraProvider("Photo Feed", "Photo Feed: There, I Fixed It"));
		addProvider(new CameraSecuritySpy.CameraProvider("SecuritySpy", "SecuritySpy"));
		// The ACTi class is reused for a Speco Tech string. Elsewhere Speco Tech strings build at
		// least six other classes, so no single class owns a brand.
		addProvider(new CameraActi.CameraProvider("ACTi", "ACTi IP Camera"));
		addProvider(new CameraActi.CameraProvider("Speco Tech", "Speco Tech IP Camera"));
		addProvider(new CameraDigixVideo.CameraProvider("Digix", "Digix Surveillance Center"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-NW964"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-NS202"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-NP1004"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron MM Series DVR"));
		addProvider(new CameraBvusaDvr.CameraProvider("BVUSA", "BVUSA DVR-204E"));
		addProvider(new CameraBvusaDvr.CameraProvider("Defender", "Defender SN500 DVR"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Hawking Tech", "Hawking Tech HNC720G"));
		addProvider(new CameraExacqVisionDvr.CameraProvider("ExacqVision", "ExacqVision DVR"));
		addProvider(new CameraRemoteEyesDvr.CameraProvider("Remote Eyes", "Remote Eyes DVR"));
		addProvider(new CameraPanasonicBbDirectPtz.CameraProvider("Panasonic", "Panasonic BB w/Direct PTZ"));
		addProvider(new CameraAstakMole.CameraProvider("Astak", "Astak Mole"));
		addProvider(new CameraTrueHDvr.CameraProvider("True-H DVR", "True-H DVR"));
		// Labels that differ only by a suffix such as " (2)" are distinct strings to every
		// collection here. A string that is a prefix of another sorts first, so "ICAMView" would
		// precede "ICAMView (2)" in any sorted array.
		addProvider(new CameraICAMView2.CameraProvider("ICAMView", "ICAMView (2)"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("CVLM", "CVLM 133 IP Camera"));
		addProvider(new CameraDivisDvr.CameraProvider("DiVis", "DiVis DVR"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("Alinking", "Alinking ALC Series"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("Asante", "Asante Voyager I/II"));
		addProvider(new CameraPelcoNetWithSpectra.CameraProvider("Pelco", "PelcoNet w/ Spectra"));
		addProvider(new CameraFalconLxDvr.CameraProvider("Falcon", "Falcon LX Series DVR"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("Planex", "Planex CS-TX04"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("TSM", "TSM CCTVDVRH800"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("DVRUSA", "DVRUSA Viewmaster Series"));
		addProvider(new CameraConvisionIpVideoServer.CameraProvider("Convision", "Convision IP Video Server"));
		addProvider(new CameraJvcVnSeries.CameraProvider("JVC", "JVC VN Series"));
		addProvider(new CameraDlinkDcs5610.CameraProvider("DLink", "DLink DCS-5610"));
		addProvider(new CameraVivotek7000Series.CameraProvider("DLink", "DLink DCS-5220"));
		addProvider(new CameraChubbDvr.CameraProvider("Chubb", "Chubb DVR"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("4XEM", "4XEM W Series"));
		addProvider(new CameraAbelCamWebCamServer.CameraProvider("AbelCam", "AbelCam WebCam Server"));
		addProvider(new CameraActiveWebcam.CameraProvider("PY Software", "Active WebCam"));
		addProvider(new CameraAirshipDvr.CameraProvider("Airship", "Airship DVR"));
		addProvider(new CameraApcNetbotz.CameraProvider("APC", "APC Netbotz"));
		addProvider(new CameraApproVsSeries.CameraProvider("Appro", "Appro VS Series"));
		addProvider(new CameraApproDvr3016.CameraProvider("Appro", "Appro DVR-3016"));
		addProvider(new CameraBaslerIpCamera.CameraProvider("Basler", "Basler IP Camera"));
		addProvider(new CameraBoschIpCamera.CameraProvider("Bosch", "Bosch Ip Camera"));
		addProvider(new CameraBoschDvr.CameraProvider("Bosch", "Bosch DVR"));
		addProvider(new CameraBwaDiRexProDvr.CameraProvider("BWA", "BWA DiREX-Pro DVR"));
		addProvider(new CameraHuntHlc81i.CameraProvider("Hunt Electronics", "Hunt HLC-81i"));
		addProvider(new CameraHuntHwsDvr.CameraProvider("Hunt Electronics", "Hunt HWS-04HD"));
		addProvider(new CameraICanTekICanView.CameraProvider("ICanTek", "ICanTek iCanView Camera"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("ICanTek", "ICanTek myDVR I Series"));
		addProvider(new CameraLumeneraIpCamera.CameraProvider("Lumenera", "Lumenera IP Camera"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Mesa", "Mesa DVH DVR"));
		addProvider(new CameraMicrosevenM7Dvr.CameraProvider("Microseven", "Microseven M7 DVR"));
		addProvider(new CameraSanyoDvr.CameraProvider("Sanyo", "Sanyo DVR"));
		addProvider(new CameraYoics.CameraProvider("Yoics", "Yoics Server"));
		addProvider(new CameraZoneminder.CameraProvider("Zoneminder", "Zoneminder Camera Server"));
		addProvider(new CameraLorexLnz4001.CameraProvider("Lorex", "Lorex LNZ4001"));
		addProvider(new CameraGeDvr.CameraProvider("GE", "GE TVR30"));
		addProvider(new CameraGeDvr.CameraProvider("UTC", "UTC TVR30"));
		addProvider(new CameraGeDvr.CameraProvider("SuperCircuits", "SuperCircuits 16CH DVR"));
		addProvider(new CameraGeDvr.CameraProvider("Arm Electronics", "Arm H.264 Lite DVR"));
		addProvider(new CameraNetMediaIViewHD.CameraProvider("NetMedia", "NetMedia iViewHD"));
		addProvider(new CameraCanonSharedCam.CameraProvider("NuSpectra", "NuSpectra Shared WebCam"));
		// The same brands appear with different port words in the label, and each port word maps
		// to its own class: "Mobile Port" builds CameraQseeDvr here, "Media Port" builds
		// CameraQseeDvrMediaPort a little below, and "Web Port" builds CameraICanTekMyDvrISeries
		// further down.
		addProvider(new CameraQseeDvr.CameraProvider("Q-See", "Q-See DVR w/ Mobile Port"));
		addProvider(new CameraQseeDvr.CameraProvider("Zmodo", "Zmodo DVR w/ Mobile Port"));
		addProvider(new CameraQseeDvr.CameraProvider("Swann", "Swann DVR w/ Mobile Port"));
		addProvider(new CameraEverfocusEdsrSeries.CameraProvider("Everfocus", "Everfocus EDSR Series"));
		addProvider(new CameraSwannDvr168600.CameraProvider("Swann", "Swann DVR16-8600"));
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", "Eminent EM4482"));
		addProvider(new CameraAvermediaNvSeries.CameraProvider("Speco Tech", "Speco Tech PCPRO DVR"));
		addProvider(new CameraHuntDvr08CH.CameraProvider("Hunt Electronics", "Hunt DVR-08CH"));
		addProvider(new CameraMjpgStreamer.CameraProvider("Open Source", "MJPG-Streamer SourceForge Project"));
		addProvider(new CameraWowWeeRovio.CameraProvider("WowWee", "WowWee Rovio"));
		addProvider(new CameraZavio.CameraProvider("Zavio", "Zavio F Series"));
		addProvider(new Camera3xLogicVigilServer.CameraProvider("3xLogic", "3xLogic Vigil Server"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Toshiba", "Toshiba IK-WD01A"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider("DynaColor", "DynaColor DynaHawk Camera"));
		// CameraDahuaDvr is registered for Robox, an unknown brand, Dahua, Q-See, AData, XTS and a
		// Dahua camera string across the list. The RTSP and TCP variants below are separate
		// classes with their own labels.
		addProvider(new CameraDahuaDvr.CameraProvider("Robox", "Robox Agility DVR"));
		addProvider(new CameraDahuaDvr.CameraProvider(" Unknown Brand", "WebService v2.0 DVR"));
		// These "Media Port" entries share one class across many brands registered further down:
		// SVAT, Defender, Night Owl, Gadspot, RaySharp, CCTVHotDeals, LTS, iKONiC, KGuard,
		// Monacor, FUHO and an unknown brand.
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Q-See", "Q-See DVR w/ Media Port"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Zmodo", "Zmodo DVR w/ Media Port"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Swann", "Swann DVR w/ Media Port"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("BlueJay", "BlueJay BCN-401"));
		addProvider(new CameraHuntDvr08CH.CameraProvider("Defender", "Defender SN500 DVR (old)"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP501"));
		addProvider(new CameraGo1984Dvr.CameraProvider("go1984", "go1984 DVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("SVAT", "SVAT DVR w/ Media Port"));
		addProvider(new CameraSamsungSntVideoServer.CameraProvider("Samsung", "Samsung SNT Video Server"));
		addProvider(new CameraTibetsystemH264Dvr.CameraProvider("Tibetsystem", "Tibetsystem H.264 DVR"));
		addProvider(new CameraHuntDvr08CH.CameraProvider("Aposonic", "Aposonic H.264 DVR"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("Everfocus", "Everfocus EDVS/EDVR"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("Falco", "Falco EDVS/EDVR DVR"));
		addProvider(new CameraSwannDvr168600.CameraProvider("COP-USA", "COP-USA DVR C264"));
		addProvider(new CameraAvermediaSebDvr.CameraProvider("Avermedia", "Avermedia SEB DVR"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("Laser", "Laser NT-IPC360"));
		addProvider(new CameraGlobeTeckH264Dvr.CameraProvider("GlobeTeck", "GlobeTeck DVR4CH-iNet"));
		addProvider(new CameraGrandtecMegaCam.CameraProvider("Grandtec", "Grandtec Mega Cam"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7204"));
		addProvider(new CameraAvTechServer2.CameraProvider("AVTECH", "AVTECH DVR (2)"));
		// The HR04 class is used for these two strings and one EYEMAX string below. The "v5.5.4+"
		// strings for the same brands construct CameraHr04Dvr2 instead, so the version suffix in
		// the label selects between the two classes.
		addProvider(new CameraHr04Dvr.CameraProvider(" Unknown Brand", "HR04 DVR"));
		addProvider(new CameraHr04Dvr.CameraProvider("imotion", "imotion DVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Defender", "Defender SN301-8CH"));
		addProvider(new CameraAxisMSeries.CameraProvider("Axis", "Axis M Series IP Cam"));
		addProvider(new CameraICRealtimeDvr.CameraProvider("ICRealtime", "ICRealtime Flex DVR"));
		addProvider(new CameraHikDvr84.CameraProvider("Hikvision", "Hikvision DS-81xx DVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Night Owl", "Night Owl FS DVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Gadspot", "Gadspot GS2002 DVR"));
		addProvider(new CameraAposonicADvr.CameraProvider("Aposonic", "Aposonic A H.264 DVR"));
		addProvider(new CameraSwannDvr168600.CameraProvider("Q-See", "Q-See QSD2316L"));
		addProvider(new CameraImogenKerbyCamera.CameraProvider("Imogen", "Imogen Kerby Wireless Camera"));
		addProvider(new CameraGeDvr.CameraProvider("Speco Tech", "Speco Tech TH/TL DVR"));
		addProvider(new CameraGeDvr.CameraProvider("SCD", "SCD DVR1650N"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Planet", "Planet ICA-M220"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("ADT", "ADT DYK4500"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("SVAT", "SVAT Ip Camera"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Allnet", "Allnet 2281"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Telefonica", "Telefonica IP71x7"));
		addProvider(new CameraAvTechServer2.CameraProvider("AVTECH", "AVTECH IVS DVR"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Samsung", "Samsung SME DVR"));
		addProvider(new CameraHisung3016B.CameraProvider("HISUNG", "HISUNG 3016B DVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("RaySharp", "RaySharp H264 DVR"));
		addProvider(new CameraQseeQt426.CameraProvider("Q-See", "Q-See QT426 DVR"));
		addProvider(new CameraZonetZvc7611.CameraProvider("Zonet", "Zonet ZVC7611"));
		addProvider(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", "Everfocus ECOR"));
		addProvider(new CameraNeugentLPjpeg.CameraProvider("Neugent", "Neugent LP jpeg DVR"));
		addProvider(new CameraNeugentLPmjpeg.CameraProvider("Neugent", "Neugent LP mjpeg DVR"));
		addProvider(new CameraShixin109.CameraProvider("Shixin", "Shixin IP-109"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("CCTVHotDeals", "CCTVHotDeals H9008"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("LTS", "LTS LTD2294HM"));
		addProvider(new CameraSparklanCas670.CameraProvider("SparkLan", "SparkLan CAS-670"));
		addProvider(new CameraSpecoThDvr.CameraProvider("Speco Tech", "Speco Tech TH(older) DVR"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("Planet", "Planet ICA-500"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("iKONiC", "IKONIC IKE-D9004"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Gadspot", "Gadspot N1250"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("SparkLan", "Sparklan CAS-771W"));
		addProvider(new CameraAndroidWebCam.CameraProvider("Android", "IP Webcam for Android"));
		addProvider(new CameraPinetronPdrXmDvr.CameraProvider("Pinetron", "Pinetron PDR-XM DVR"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider("Planet", "Planet ICA-HM131"));
		addProvider(new CameraZmodo8104UV.CameraProvider("Zmodo", "Zmodo DVR-8104UV"));
		addProvider(new CameraZmodo8104UV.CameraProvider("Talos", "Talos H.264 DVR"));
		addProvider(new CameraZmodo8104UV.CameraProvider("CCTVHotDeals", "CCTVHotDeals 8108UV Server Port"));
		addProvider(new CameraMonopriceH264Dvr.CameraProvider("MonoPrice", "MonoPrice H264 DVR"));
		addProvider(new CameraExelonSt4Dvr.CameraProvider("Exelon", "Exelon ST-4 DVR"));
		addProvider(new CameraLorexLnz4001.CameraProvider("Lorex", "Lorex LNE3003"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("Vonnic", "Vonnic DK4264B"));
		addProvider(new CameraHr04Dvr.CameraProvider("EYEMAX", "EYEMAX 9000 Series"));
		addProvider(new CameraVivotekVs2403Server.CameraProvider("Vivotek", "Vivotek VS2403 Video Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("EasyN", "EasyN FS-613"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("KGuard", "KGuard KG-SHA108"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Linksys", "Linksys PVC300"));
		addProvider(new CameraZmodo8104UVMobilePort.CameraProvider("Zmodo", "Zmodo DVR-8104UV Mobile Port"));
		addProvider(new CameraZmodo8104UVMobilePort.CameraProvider("Talos", "Talos H.264 DVR Mobile Port"));
		addProvider(new CameraZmodo8104UVMobilePort.CameraProvider("CCTVHotDeals", "CCTVHotDeals 8108UV DVR"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Edimax", "Edimax IC-3010"));
		addProvider(new CameraZavio.CameraProvider("Allnet", "Allnet 2205"));
		addProvider(new CameraArecontAvSeries.CameraProvider("Arecont", "Arecont AV Series"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP350"));
		addProvider(new CameraTomTechXQ.CameraProvider("TomTech", "TomTech XQ DVR"));
		addProvider(new CameraTomTechNyx.CameraProvider("TomTech", "TomTech NYX DVR"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("GKB", "GKB R Series DVR"));
		addProvider(new CameraDahuaDvr.CameraProvider("Dahua", "Dahua DH DVR"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5230 Series"));
		addProvider(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", "Everfocus EPARA"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne 0030"));
		addProvider(new CameraMayGionIpCameraV3.CameraProvider("MayGion", "MayGion IP Camera V3"));
		addProvider(new CameraBvusaDvr.CameraProvider("Hunt Electronics", "HUNT HDR PRO DVR"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Nuvico", "Nuvico AL DVR"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Apex", "Apex AL DVR"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Rayvision", "Rayvision RVH DVR"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-930"));
		addProvider(new CameraUnknownPtcam18.CameraProvider(" Unknown Brand", "PTCam-18"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Fitivision", "Fitivision CS1300"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Zavio", "Zavio F520IE"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Intellinet", "Intellinet NSC18"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP252 Series"));
		addProvider(new CameraHawkingTechHnc230.CameraProvider("Hawking Tech", "Hawking Tech HNC230"));
		addProvider(new CameraCreativeLiveWireless.CameraProvider("Creative", "Creative Live Wireless"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8918W"));
		addProvider(new CameraSharx.CameraProvider("LTS", "LTS 830"));
		addProvider(new CameraZavio.CameraProvider("ABUS", "ABUS TV21550"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("SparkLan", "SparkLan CAS-370"));
		addProvider(new CameraDlinkDcs5610.CameraProvider("Toshiba", "Toshiba IK-WB16A"));
		addProvider(new CameraSudH246.CameraProvider(" Unknown Brand", "SUD-H246 Camera"));
		addProvider(new CameraSwannDvr168600.CameraProvider("LTS", "LTS LTD2508 DVR"));
		addProvider(new CameraTrendNetIp110.CameraProvider("TRENDnet", "TRENDnet TV-IP110 Series"));
		// Twelve consecutive "w/ Web Port" registrations share one class, and one more CoviSec
		// entry further down reuses it. The port word in the label, not the brand, is what
		// separates these from the Mobile Port and Media Port entries for the same brands.
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Q-See", "Q-See DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Zmodo", "Zmodo DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Swann", "Swann DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("SVAT", "SVAT DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Defender", "Defender SN301-8CH w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Night Owl", "Night Owl FS DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Gadspot", "Gadspot GS2002 DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("RaySharp", "RaySharp H264 DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("CCTVHotDeals", "CCTVHotDeals H9008 w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("LTS", "LTS LTD2294HM w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("iKONiC", "IKONIC IKE-D9004 w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("KGuard", "KGuard KG-SHA108 w/ Web Port"));
		addProvider(new CameraGkbP6620.CameraProvider("GKB", "GKB P6620"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("Gembird", "Gembird CAM78IP"));
		addProvider(new CameraDahuaDvr.CameraProvider("Q-See", "Q-See QC444 DVR"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Digicom", "Digicom 100W"));
		addProvider(new CameraZmodoH9106.CameraProvider("Zmodo", "Zmodo H9106 w/ Media Port"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Talos", "Talos IP Camera H264"));
		addProvider(new CameraLorexLNxSeries.CameraProvider("Merit Lilin", "Merit Lilin H.264 D1 Camera"));
		addProvider(new CameraMeritHdCamera.CameraProvider("Merit Lilin", "Merit Lilin H.264 HD Camera"));
		addProvider(new CameraMeritDvr3xxNdr1xx.CameraProvider("Merit Lilin", "Merit Lilin DVR3xx/NDR1xx"));
		addProvider(new CameraCTRingH264Dvr.CameraProvider("CTRing", "CTRing H264 DVR"));
		addProvider(new CameraHesavisionTcn20Bm.CameraProvider("Hesavision", "Hesavision TCN-20BM"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", "INSTAR IN-3010"));
		addProvider(new CameraSonySncMSeries.CameraProvider("Sony", "Sony SNC-P5"));
		addProvider(new CameraCanonSharedCam.CameraProvider("Canon", "Canon Public WebCam"));
		addProvider(new CameraPelcoSpectraIvIpCamera.CameraProvider("Pelco", "Pelco Spectra IV"));
		addProvider(new CameraGlobeTeckH264Dvr.CameraProvider("GrandSec", "GrandSec 8200 H.264 DVR"));
		addProvider(new CameraLevelOne0030.CameraProvider("Brickcom", "BrickCom CB-100"));
		addProvider(new CameraLinksysWvc54Gca.CameraProvider("Sitecom", "Sitecom WL-404"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("EasySE", "EasySE F/B/N/I"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("EasySE", "EasySE H2"));
		addProvider(new CameraMayGionIpCamera.CameraProvider("EasySE", "EasySE M1"));
		addProvider(new CameraMayGionIpCameraV3.CameraProvider("EasySE", "EasySE M2"));
		addProvider(new CameraApproLc74xx.CameraProvider("Appro", "Appro LC-74xx"));
		addProvider(new CameraFalconLxDvr.CameraProvider("SVAT", "SVAT CLEARVU11"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Planex", "Planex CS-WMV04"));
		addProvider(new CameraHikDvr84.CameraProvider("Alien", "Alien ProLite DVR"));
		addProvider(new CameraZmodo8104UV.CameraProvider("VisorTech", "VisorTech DVR-8008 Server Port"));
		addProvider(new CameraIViewPcCardDvr.CameraProvider("I-View", "I-View PC Card DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Eminent", "Eminent EM6564"));
		addProvider(new CameraBvusaDvr.CameraProvider("Well Vision", "Well Vision DVR608"));
		addProvider(new CameraSpecoThDvr.CameraProvider("y3k", "y3k XVision X8D"));
		addProvider(new CameraICRealtimeMaxDvr.CameraProvider("ICRealtime", "ICRealtime MAX DVR"));
		addProvider(new CameraTenvisMini.CameraProvider("Tenvis", "Tenvis Mini IP Camera"));
		addProvider(new CameraAvTechServer.CameraProvider("CPCAM", "CPCAM CPD541D"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("Etrovision", "Etrovision EV8580"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP1000"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("Swann", "Swann DVR4-Pro-Net"));
		addProvider(new CameraPinetronPdrXmDvr.CameraProvider("Nuvico", "Nuvico EVL-400N"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("EyeSpy247", "EyeSpy247PTZ"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Genius", "Genius 300"));
		addProvider(new CameraGeDvr.CameraProvider("SCD", "SCD DVR4050N"));
		addProvider(new CameraAvermediaSebMobile.CameraProvider("Avermedia", "Avermedia SEB w/Mobile"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic DG-SC385"));
		addProvider(new CameraSpecoThDvr.CameraProvider("Okina", "Okina Eco H.264 DVR"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis 241S Server"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Vivotek", "Vivotek PT3122"));
		addProvider(new CameraMessoaNic836.CameraProvider("Messoa", "Messoa NIC836"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Security Labs", "Security Labs SLD264"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("SmartEye", "SmartEye NC530"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Pixord", "Pixord P405"));
		addProvider(new CameraCip06Series.CameraProvider(" Unknown Brand", "Unknown IP-06"));
		addProvider(new CameraGeovision702.CameraProvider("Geovision", "Geovision 7.02"));
		addProvider(new CameraAbelCamWebCamServer2.CameraProvider("AbelCam", "AbelCam WebCam (2)"));
		addProvider(new CameraSpecoThDvr.CameraProvider("GE", "GE Truvision 30 DVR"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("iCatch", "iCatch SDVR 411S"));
		addProvider(new CameraBvusaDvr.CameraProvider("SVAT", "SVAT CV501"));
		addProvider(new CameraOpenEyeESeries.CameraProvider("OpenEye", "OpenEye E Series"));
		addProvider(new CameraCellinxNVSIPCamera.CameraProvider("Cellinx", "Cellinx NVR IP Camera"));
		addProvider(new CameraBluecherryDvr.CameraProvider("Bluecherry", "Bluecherry DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Wansview", "Wansview NC541"));
		addProvider(new CameraHuntHlc81i.CameraProvider("Hunt Electronics", "Hunt HLT-87Z"));
		addProvider(new Camera4uCam.CameraProvider("Plustek", "Plustek P1000"));
		addProvider(new CameraZmodoH9106.CameraProvider("Defender", "Defender SN300 DVR"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Airlink", "Airlink WL-2000"));
		addProvider(new CameraQseeQt426.CameraProvider("LTS", "LTS LTD2308"));
		addProvider(new Camera4uCam.CameraProvider("Plustek", "Plustek P2000"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider(" Unknown Brand", "Internet EYE MPEG4 Camera"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider("BlueJay", "BlueJay BCN-501"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("HooToo", "HooToo IP Camera"));
		addProvider(new CameraGrandstreamVideoServer.CameraProvider("Grandstream", "Grandstream Video Server"));
		addProvider(new CameraStarDotExpressVideoServer.CameraProvider("StarDot", "StarDot Express Video Server"));
		addProvider(new CameraStarDotNetcamSCnXL.CameraProvider("StarDot", "StarDot NetCam SC"));
		addProvider(new CameraStarDotNetcamSCnXL.CameraProvider("StarDot", "StarDot NetCam XL"));
		addProvider(new CameraFalconLxDvr.CameraProvider("TechVision", "TechVision T-8xx DVR"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Wansview", "Wansview NC530"));
		addProvider(new CameraPelcoSpectraIvIpCamera2.CameraProvider("Pelco", "Pelco Spectra IV (2)"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Vitek", "Vitek VT-EH8"));
		addProvider(new CameraPowerTelecommJupiter.CameraProvider("Power Telecomm", "Power Telecomm Jupiter PDVR-x500"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Elro", "Elro C901"));
		addProvider(new CameraConvisionV100VideoServer.CameraProvider("Convision", "Convision V100/200 Video Server"));
		addProvider(new CameraQseeQt426.CameraProvider("Active Vision", "Active Vision SX-414"));
		addProvider(new CameraGlobeTeckH264Dvr.CameraProvider("Active Vision", "Active Vision SX-360"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("A-Link", "A-Link IPC3"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-HM230"));
		addProvider(new CameraDivisDvr.CameraProvider("Talon", "Talon DVR"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Hunt Electronics", "Hunt HDR-16RP"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP600W"));
		addProvider(new CameraGadspotN1000.CameraProvider("TP-Link", "TP-Link TL-SC3171"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("Clas Ohlson", "Clas Ohlson NC802APT"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("Allnet", "Allnet 2250"));
		addProvider(new CameraHisung3016B.CameraProvider(" Unknown Brand", "DVR-9008HV"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("ArcVision", "ArcVision ARC-19220"));
		// The question marks are literal characters in this string; nothing in this class treats
		// them as wildcards. Whether this provider accepts other Samsung labels is decided solely
		// by its supportsCamera.
		addProvider(new CameraSamsung2.CameraProvider("Samsung", "Samsung SN?-???? Camera"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("SuperCircuits", "Supercircuits DVQ-2"));
		addProvider(new CameraICanTekICanView.CameraProvider("Inscape Data", "Inscape Data NVC910H"));
		addProvider(new CameraFalconLxDvr.CameraProvider("Aposonic", "Aposonic A-BR18B8-C500"));
		addProvider(new CameraAvsSysMpix2.CameraProvider("AVS", "AVS Systems MPix 2.0"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("AVS", "Avs TitanApolloAtom DVR"));
		addProvider(new CameraBewanIcam200g.CameraProvider("Bewan", "Bewan iCam 200g"));
		addProvider(new CameraTrueHDvr.CameraProvider("Nuvico", "Nuvico EVL-400N (2)"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("Edimax", "Edimax IC-7000 (2)"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PZ-71x1"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider(" Unknown Brand", "ECL-IP55MP"));
		addProvider(new CameraDigitalWatchdogVmaxDvr.CameraProvider("Digital Watchdog", "Digital Watchdog VMAX DVR"));
		addProvider(new CameraIDvr4000.CameraProvider(" Unknown Brand", "iDVR4000 PC Card"));
		addProvider(new CameraAxis2400Server.CameraProvider("Axis", "Axis 2401+ Video Server"));
		addProvider(new CameraZmodoH9106_2.CameraProvider("Q-See", "Q-See QS408 w/ Media Port"));
		addProvider(new CameraQseeQt426.CameraProvider("Q-See", "Q-See QT528 DVR"));
		// The same class is registered once under a named brand and again below under " Unknown
		// Brand", and later for WatchNET. Each registration adds a label under its own category,
		// so one class can show up in several picker groups.
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider("Mammoth Technologies", "Mammoth Tech h.264 DVR Card"));
		addProvider(new CameraMayGionIpCameraV3.CameraProvider("EZCam", "EZCam Pan/Tilt v2"));
		addProvider(new CameraYokoTechRyk9324N.CameraProvider("Yoko Tech", "Yoko Tech RYK-9324"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis Q7xxx Video Encoder"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", "Logilink WC0004A"));
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider(" Unknown Brand", "DVR IE Video"));
		addProvider(new CameraPinetronPdrXmDvr.CameraProvider("Digimerge", "Digimerge DH200 DVR"));
		addProvider(new CameraFlexWatch.CameraProvider("Samsung", "Samsung SMT DVR"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("VISIONxIP", "VISIONxIP 9852w"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Aposonic", "Aposonic A H.264 w/ Web Port"));
		addProvider(new CameraJdldsCore.CameraProvider("JDL Digital Systems", "JDL CORE Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("EZCam", "EZCam Pan/Tilt v1"));
		addProvider(new CameraGeovision702.CameraProvider("Geovision", "Geovision 6.0"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Heden", "Heden CAMHED04IP"));
		addProvider(new CameraYokoTechRyk9324N.CameraProvider("Security Labs", "Security Labs SLD251"));
		addProvider(new CameraTenvisMini.CameraProvider("Celius", "Celius IP61W"));
		addProvider(new CameraTenvisMini.CameraProvider("Celius", "Celius IP18W"));
		addProvider(new CameraSamsung.CameraProvider("Samsung", "Samsung SNC-B5395"));
		addProvider(new CameraSamsungStw.CameraProvider("Samsung", "Samsung STW Camera"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BB-HCM547"));
		addProvider(new CameraHisung3016B.CameraProvider("Zmodo", "Zmodo DVR-H8008"));
		addProvider(new CameraQseeQt426.CameraProvider("LTS", "LTS LTD2516"));
		addProvider(new CameraAviosys9100B.CameraProvider("AVIOSYS", "AVIOSYS 9100B"));
		addProvider(new CameraRimax7200.CameraProvider("AVIOSYS", "AVIOSYS Kamera 9060 I/O/MP"));
		addProvider(new CameraSwannDvr168600.CameraProvider("LTS", "LTS HS8308 DVR"));
		addProvider(new CameraVivotek8000Series.CameraProvider("DLink", "DLink DCS-6111"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider(" Unknown Brand", "IPC-201"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Gadspot", "Gadspot GS2102"));
		addProvider(new CameraUnknown8204Dvr.CameraProvider(" Unknown Brand", "8204/S/V DVR"));
		addProvider(new CameraTrueHDvr.CameraProvider("Digimerge", "Digimerge DH200 (2)"));
		addProvider(new CameraLinksysWvc54GSeries.CameraProvider("Planet", "Planet ICA-150"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("TELCA", "TELCA TC-9852"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("TELCA", "TELCA TC-9751"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Planet", "Planet ICA-210"));
		addProvider(new CameraAxis2400Server.CameraProvider("Hesavision", "Hesa Galileo 4RTX"));
		addProvider(new CameraChubbDvr.CameraProvider("UniVision", "UniVision PICO2000"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron HD1 Series DVR"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron MH Series DVR"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5605"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek CXS 2200"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", "PROCCTV CamView J Series"));
		addProvider(new CameraHuntHlc81i.CameraProvider("Hunt Electronics", "Hunt HLV-1CI"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("OvisLink", "OvisLink OC-700"));
		addProvider(new CameraAposonicAS0401R23.CameraProvider("Aposonic", "Aposonic A-S0401R23"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-7010PTn"));
		// These three strings end in "v5.5.4+", where the plus sign is an ordinary character. In a
		// sorted array "HR04 DVR" is a prefix of "HR04 DVR v5.5.4+", so the shorter string comes
		// first.
		addProvider(new CameraHr04Dvr2.CameraProvider(" Unknown Brand", "HR04 DVR v5.5.4+"));
		addProvider(new CameraHr04Dvr2.CameraProvider("imotion", "imotion DVR v5.5.4+"));
		addProvider(new CameraHr04Dvr2.CameraProvider("EYEMAX", "EYEMAX 9000 v5.5.4+"));
		addProvider(new CameraZmodo8104UV.CameraProvider(" Unknown Brand", "EDR-H116 Server Port"));
		addProvider(new CameraZmodo8104UVMobilePort.CameraProvider(" Unknown Brand", "EDR-H116 Mobile Port"));
		addProvider(new CameraAnxinMjpeg.CameraProvider("GOING", "GOING GT-DVS-WH900"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", "Dericam M801W"));
		addProvider(new CameraAvigilonHdH264.CameraProvider("Avigilon", "Avigilon HD H.264 Camera"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("LUPUS", "LUPUS LE 800+"));
		addProvider(new CameraCiscoVc240.CameraProvider("Cisco", "Cisco VC240"));
		addProvider(new CameraJdldsCore.CameraProvider("Airship", "Airship Server 4.711+"));
		addProvider(new CameraUnknownFoscamLookalike1.CameraProvider(" Unknown Brand", "WPA Wifi P/T IP Cam"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Cisco", "Cisco PVC300"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", "IPUX ICS-2330"));
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix Q Series"));
		addProvider(new CameraFlexWatch1150.CameraProvider("FlexWatch", "FlexWatch 1150 Cam"));
		addProvider(new CameraPelcoSarixIMS0.CameraProvider("Pelco", "Pelco Sarix IMS0"));
		addProvider(new CameraArgusSurveillanceDvr.CameraProvider("Argus Surveillance", "Argus Surveillance DVR"));
		addProvider(new CameraChildrenView.CameraProvider("ChildrenView.com", "ChildrenView.com"));
		addProvider(new CameraAvermediaEbEhH264.CameraProvider("Avermedia", "Avermedia EH1008H"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Sitecom", "Sitecom 150N WL-405"));
		addProvider(new CameraUnitekUdrDvr.CameraProvider("Unitek", "Unitek UDR DVR"));
		addProvider(new CameraApproDvr3016.CameraProvider("Vantage", "Vantage VDR009TC"));
		addProvider(new CameraMeritLilinPdr400.CameraProvider("Merit Lilin", "Merit Lilin PDR-400"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP612"));
		addProvider(new CameraCip06Series.CameraProvider("Shixin", "Shixin IP-510"));
		addProvider(new CameraIntellinetMvw100.CameraProvider("Intellinet", "Intellinet MVW100"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Storage Options", "Storage Options SON-IPC1"));
		addProvider(new CameraShixin109H.CameraProvider("Shixin", "Shixin IP-109H"));
		addProvider(new CameraGeDvr.CameraProvider("Optiview", "Optiview DVRMINIH4"));
		addProvider(new CameraVponDvr.CameraProvider("VPON", "VPON DVR"));
		addProvider(new CameraDivisDvr.CameraProvider("HDS", "HDS DVR"));
		addProvider(new CameraNuuoDvr.CameraProvider("NUUO", "NUUO DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("AirLinkWiFi", "MyiHome AirLinkWiFi IP Cam"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Brickcom", "BrickCom IP Camera"));
		addProvider(new CameraEyemaxHx08Dvr.CameraProvider("EYEMAX", "EYEMAX HX-08 DVR"));
		addProvider(new CameraEcoDvr.CameraProvider("Dedicated Micros", "Dedicated Micros DS2"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Monacor", "Monacor DMR-180SET"));
		addProvider(new CameraNeugentLPjpeg.CameraProvider("RapidOS", "RapidOS Linux DVR Card"));
		addProvider(new CameraVisionGs.CameraProvider("VisionGS", "VisionGS Server"));
		addProvider(new CameraZoneminder.CameraProvider("Zoneminder", "Zoneminder Distro Arch Linux"));
		addProvider(new CameraSonySntV704.CameraProvider("Sony", "Sony SNT-V704"));
		addProvider(new CameraBaslerIpCamera2.CameraProvider("Basler", "Basler IP Camera (2)"));
		addProvider(new CameraVideoIQiCvrHd.CameraProvider("VideoIQ", "VideoIQ iCVR-HD"));
		addProvider(new CameraJvcWebVNetworks.CameraProvider("JVC", "JVC Web V.Networks"));
		addProvider(new CameraDvr2010Server.CameraProvider("DVR2010", "DVR2010 Video Server"));
		addProvider(new CameraVideoInsight.CameraProvider("Video Insight", "Video Insight Server 4.3"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TP-Link", "TP-Link TL-SC4171"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Defender", "Defender SN502 w/ Media Port"));
		addProvider(new CameraMayGionIpCamera.CameraProvider(" Unknown Brand", "IP-402B"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Planet", "Planet ICA-100C"));
		addProvider(new CameraHtmlAnvViewDvr.CameraProvider(" Unknown Brand", "HtmlAnvView DVR"));
		addProvider(new CameraHtmlAnvViewDvr.CameraProvider("SST", "SST-JES-K8004"));
		addProvider(new CameraSonyRz30.CameraProvider("Sony", "Sony SNC-RZ30"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("Sercomm", "Sercomm RC8030"));
		addProvider(new CameraSamsung2.CameraProvider("Samsung", "Samsung Camera (2)"));
		addProvider(new CameraApproDvr3016.CameraProvider("Sensormatic", "Sensormatic EDVR"));
		addProvider(new CameraHuntHlc81i.CameraProvider("INVID", "INVID VKS87"));
		addProvider(new CameraHuntHlc81i.CameraProvider("INVID", "INVID MK21"));
		addProvider(new CameraZonetZvc7640.CameraProvider("Zonet", "Zonet ZVC7640"));
		addProvider(new CameraSanyoVccHd5600p.CameraProvider("Sanyo", "Sanyo VCC-HD5600P"));
		addProvider(new CameraPinetronPdrXmDvr.CameraProvider("TelView", "TelView SWB1612"));
		addProvider(new CameraTrueHDvr.CameraProvider("TelView", "TelView SWB1612 (2)"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Digimerge", "Digimerge DHU616"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("FUHO", "FUHO HA-842"));
		addProvider(new CameraMilestoneXProtect.CameraProvider("Milestone", "Milestone XProtect"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("Cisco", "Cisco WVC Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", "INSTAR IN-2/3/4 Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", "DERICAM M2/6/8 Series"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("PROCCTV", "PROCCTV CamView H Series"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("SuperCircuits", "SuperCircuits DMR81U"));
		addProvider(new CameraVivotek8000Series.CameraProvider("ABUS", "ABUS TVIP41550"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PZ-7122"));
		// Two Canon strings use the C60 class while the C10 entry below uses the C50i class. When
		// the same brand sits in different classes, moving a label means editing the class chosen
		// on its line.
		addProvider(new CameraCanonVbC60Series.CameraProvider("Canon", "Canon VB-M40"));
		addProvider(new CameraCanonVbC60Series.CameraProvider("Canon", "Canon VB-M600"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis JPT3815"));
		addProvider(new CameraDahuaDvr.CameraProvider("AData", "AData Apollo HD DVR"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("USAG", "USAG US-DVR-E216480"));
		addProvider(new CameraVigilantRgsServer.CameraProvider("Vigilant", "Vigilant RGS Server"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony SNC-RZ25"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("CoviSec", "CoviSec ALD-400HK w/ Web Port"));
		addProvider(new CameraMilestoneXProtect.CameraProvider("OnSSI", "OnSSI NVR"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider(" Unknown Brand", "DVR5068B"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider(" Unknown Brand", "M6830M"));
		addProvider(new CameraTrendNetIp110.CameraProvider("Zonet", "Zonet ZVC7610"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("LTS", "LTS HS04CH"));
		addProvider(new CameraZmodoH9106.CameraProvider("Night Owl", "Night Owl Zeus w/ Media Port"));
		addProvider(new CameraEavsPhonePort.CameraProvider(" Unknown Brand", "EAVS-1204/1208 Phone Port"));
		addProvider(new CameraSwannDvr168600.CameraProvider("Q-See", "Q-See QSDT8DP"));
		addProvider(new CameraSamsungSrd.CameraProvider("Samsung", "Samsung SRD DVR"));
		addProvider(new CameraSpecoThDvr.CameraProvider("Dynamic CCTV", "Dynamic CCTV EZH/D DVR"));
		addProvider(new CameraAnxinMjpeg.CameraProvider("GOING", "GOING GT-NMS-D2W"));
		addProvider(new CameraAnxinH264.CameraProvider("GOING", "GOING GT-DVS-WH900 H.264"));
		addProvider(new CameraAnxinH264.CameraProvider("GOING", "GOING GT-NMS-D2W H.264"));
		addProvider(new CameraDahuaDvr.CameraProvider("XTS", "XTS DVR720"));
		addProvider(new CameraDlinkDcs950Series.CameraProvider("DLink", "DLink DCS-1110"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Encore", "Encore ENVCWI-Gx/PTGx"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP121"));
		addProvider(new CameraZmodoH9106.CameraProvider("Night Owl", "Night Owl Poseidon w/ Media Port"));
		addProvider(new CameraSparklanCas670.CameraProvider(" Unknown Brand", "IP-CAM1W"));
		addProvider(new CameraFuhoHa1648.CameraProvider("FUHO", "Fuho HA-1648"));
		addProvider(new CameraZmodoH9106.CameraProvider("KGuard", "KGuard KG-SHA108 V2 w/ Media Port"));
		addProvider(new CameraQseeDvr.CameraProvider("Defender", "Defender SN301 w/ Mobile Port"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek SD-7313"));
		addProvider(new CameraEclipseEclSP300.CameraProvider("Eclipse", "Eclipse ECL-SP300"));
		addProvider(new CameraShixin109H.CameraProvider("SmartIndustry", "SmartIndustry DOZ27"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("GTEC", "GTEC GT904H"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Hawking Tech", "Hawking Tech HNC290"));
		addProvider(new CameraWebguard.CameraProvider("ADT", "ADT A-ADT8H/16H"));
		addProvider(new CameraZavio.CameraProvider("ABUS", "ABUS TVIP11000"));
		addProvider(new CameraCanonVbC50iSeries.CameraProvider("Canon", "Canon VB-C10"));
		addProvider(new CameraAviosys9100B.CameraProvider("Grandtec", "Grandtec GD-425 4-Port Video Server"));
		addProvider(new CameraSanyoVccSeries.CameraProvider("Sanyo", "Sanyo VCC Series"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("LevelOne", "LevelOne FCS-3031"));
		addProvider(new CameraTrueHDvr.CameraProvider("Pinetron", "Pinetron PDR-S2000"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", "Apexis APM-J011"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek FD81xx"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("GlobeTeck", "GlobeTeck GT-8CH"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP540"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Lorex", "Lorex L23WD"));
		addProvider(new CameraFalconLxDvr.CameraProvider("Falco", "Falco CL-4PRO"));
		addProvider(new CameraTrendNetIp110.CameraProvider("Fitivision", "Fitivision CS131"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("Eminent", "Eminent EM4484"));
		addProvider(new CameraGeovisionServer.CameraProvider("Active Vision", "Active Vision SX-500"));
		addProvider(new CameraMessoaNdf831.CameraProvider("Messoa", "Messoa NDF831"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Honeywell", "Honeywell HREP"));
		addProvider(new CameraOritePt300.CameraProvider("Orite", "Orite PT-300"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("7Links", "7Links RoboCam III"));
		addProvider(new CameraHuntHlc81i.CameraProvider("LUPUS", "Lupus LE970"));
		addProvider(new CameraHisung3016B.CameraProvider("A.V. Sistemi", "A.V. Sistemi 61xx DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8905W"));
		addProvider(new CameraSwannDvr168600.CameraProvider("TVT Digital", "TVT Digital TD-23xx/24xx"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("TELCA", "TELCA K-Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Zmodo", "Zmodo CM-I11123BK"));
		addProvider(new CameraFlexWatch1150.CameraProvider("FlexWatch", "FlexWatch 500A"));
		addProvider(new CameraHawkingTechHnc230.CameraProvider("Hawking Tech", "Hawking Tech HNC210"));
		addProvider(new CameraVstarcamH6837.CameraProvider(" Unknown Brand", "H6837WI"));
		addProvider(new Camera1KingH361.CameraProvider("1King", "1King H361"));
		addProvider(new CameraTinyCam.CameraProvider(" Unknown Brand", "TinyCAM for PDA"));
		addProvider(new CameraQseeDvrMediaPort.CameraProvider("Gadspot", "Gadspot GS2101"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("7Links", "7Links PX3615"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP602"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider("Laser", "Laser NT-IPC360w"));
		addProvider(new CameraProTalkPTDoor01Cav.CameraProvider("ProTalk", "ProTalk PT-Door01CAV"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider("OpenEye", "OpenEye CM-710"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("EasyN", "EasyN HS-691"));
		addProvider(new CameraDigiItWebRms.CameraProvider("Digi-IT", "Digi-IT WebRMS Compatible"));
		addProvider(new CameraOpenEyeIDvr.CameraProvider("OpenEye", "OpenEye iDVR"));
		addProvider(new CameraQnapVioStor4012.CameraProvider("QNAP", "QNAP VioStor 4012"));
		addProvider(new CameraZmodoH9106.CameraProvider("Lorex", "Lorex ECO LH116000"));
		addProvider(new Camera1KingH361.CameraProvider("3rd Eye", "3rd Eye NC6200"));
		addProvider(new CameraZmodoH9106_2.CameraProvider("FUHO", "FUHO HA-4125"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP RoboCam 10/11/541/641"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP Eye Anywhere"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("ICam", "ICam+ H264"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("ICam", "Activa ACT-2800/3100"));
		addProvider(new CameraAvTechServer.CameraProvider("Monacor", "Monacor DMR-524"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek 83xx"));
		addProvider(new CameraGeovisionServer.CameraProvider("Geovision", "Geovision 8.x"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("Etrovision", "Etrovision EVxx8x"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("XTS", "XTS XTS-MDI/MDVP Series"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("XTS", "XTS XTS-BU1/2/3 Cameras"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Topica", "Topica TOP-311HMP"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Topica", "Topica TOP-767HMP"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Topica", "Topica TOP-788HMP"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Topica", "Topica TP-S26404DR"));
		addProvider(new CameraDigitalWatchdogVmaxDvr.CameraProvider("Topica", "Topica TP-HD26416DR"));
		addProvider(new CameraQseeQt426.CameraProvider("TVT Digital", "TVT TD-2500HE"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive OD-600HD"));
		addProvider(new CameraSuperCircuitsBlkIps101.CameraProvider("SuperCircuits", "SuperCircuits BLK-IPS101"));
		addProvider(new CameraEtrovisionEvXx5x.CameraProvider("Etrovision", "Etrovision EVxx5x"));
		addProvider(new CameraEtrovisionEvXx5x.CameraProvider("XTS", "XTS IPCAMERA"));
		addProvider(new CameraXtsNvr16.CameraProvider("XTS", "XTS XTS-NVR16"));
		addProvider(new CameraZavio.CameraProvider("ABUS", "ABUS TVIP51550"));
		addProvider(new CameraHesavisionTcn20Bm.CameraProvider("Planet", "Planet ICA-HM132/136/316"));
		addProvider(new CameraNuSpectraType2.CameraProvider("NuSpectra", "NuSpectra Type 2"));
		addProvider(new CameraDigiVueEdvEx.CameraProvider("DigiVue", "DigiVue EDV-EX Server"));
		// This string uses an underscore where neighbouring Panasonic strings use a hyphen or a
		// space. In the comparator a space (32) sorts before a hyphen (45), which sorts before an
		// underscore (95). So "Panasonic WV Series" would precede "Panasonic WV-NP240", which
		// would precede "Panasonic WV_NW484".
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV_NW484"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Digitus", "Digitus DN-16025"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Dericam", "Dericam H501"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("ICam", "iCam+ i918w"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("TCLINK", "TCLINK ANC-808/818"));
		addProvider(new CameraSeteyeAnc818Ge.CameraProvider("TCLINK", "TCLINK ANC-818GER"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("TCLINK", "TCLINK ADC-3008/3018"));
		addProvider(new CameraQseeQt426.CameraProvider("COP-USA", "COP-USA DVR C264-16ME"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider("LevelOne", "LevelOne FCS-5051"));
		addProvider(new CameraVstarcamH6837.CameraProvider("EasySE", "EasySE H3"));
		addProvider(new CameraAvsHd1024.CameraProvider("AVS", "AVS Systems HD1024 Series"));
		addProvider(new CameraQseeQt426.CameraProvider("Q-See", "Q-See QT504 DVR"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("LevelOne", "LevelOne FCS-1020"));
		addProvider(new CameraPixordServerSeries.CameraProvider("Speco Tech", "Speco Tech DVR-16IP"));
		addProvider(new CameraZmodoH9106UV.CameraProvider("Zmodo", "Zmodo H9106UV w/ Client Port"));
		addProvider(new CameraDynaColorIpCamera.CameraProvider("PROCCTV", "PROCCTV CamView FH Series"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("Alinking", "Alinking 3SVision Series"));
		addProvider(new CameraAlinkingSx071VideoServer.CameraProvider("Alinking", "Alinking S2071/4071 Video Server"));
		addProvider(new CameraConvisionV100VideoServer.CameraProvider("Convision", "Convision V Series Video Server"));
		addProvider(new CameraSuperDvrTdSeries.CameraProvider(" Unknown Brand", "SuperDVR TD Series Card"));
		addProvider(new CameraEasyNF2611B.CameraProvider("EasyN", "EasyN F2-611B"));
		addProvider(new CameraAnxinH264.CameraProvider("Goscam", "Goscam GD2807"));
		addProvider(new CameraDigitalWatchdogVmax480Dvr.CameraProvider("Digital Watchdog", "Digital Watchdog VMAX480 DVR"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("COP Security", "COP Security Inspire Blue DVR"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-108W"));
		addProvider(new CameraPlustekSlim240Nvr.CameraProvider("Plustek", "Plustek Slim 240 NVR"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("LevelOne", "LevelOne FCS-1040"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("PROCCTV", "PROCCTV H5523w"));
		addProvider(new CameraExelonSt4Dvr.CameraProvider("3R", "3R Prestige DVR"));
		addProvider(new CameraEtrovisionEv3000.CameraProvider("Etrovision", "Etrovision EV3000"));
		addProvider(new CameraKodicom4400Diginet.CameraProvider("Kodicom", "Kodicom 4400 Diginet"));
		addProvider(new CameraHr04Dvr2.CameraProvider("Tibetsystem", "Tibetsystem MagicRadar 5.4"));
		addProvider(new CameraFlexWatch1150.CameraProvider("FlexWatch", "FlexWatch 117x Cam"));
		addProvider(new CameraShixin109H.CameraProvider("Shixin", "Shixin IP-333/338/150H"));
		addProvider(new CameraEmstoneSentry24Dvr.CameraProvider("EMSTONE", "EMSTONE Sentry24DVR"));
		addProvider(new CameraUbiquitiAirCam.CameraProvider("Ubiquiti", "Ubiquiti AirCam"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Airlink", "Airlink AIC600W"));
		addProvider(new CameraAvsSysMpix2.CameraProvider("CNB", "CNB Network Camera"));
		addProvider(new CameraMessoaNcr870.CameraProvider("Messoa", "Messoa NCR870"));
		addProvider(new CameraZmodoH9106_2.CameraProvider("Q-See", "Q-See QS206 w/ Media Port"));
		addProvider(new CameraTimhilloneH264WebCam.CameraProvider("Timhillone", "Timhillone H264 WebCam"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Savitmicro", "Savitmicro VIJE Series"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne 0031/1121/3061/5041"));
		addProvider(new CameraLevelOneType5.CameraProvider("LevelOne", "LevelOne 1131/1141/3071/3081/5051"));
		addProvider(new CameraLevelOneFcs3091.CameraProvider("LevelOne", "LevelOne FCS-3091"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Yoko Tech", "Yoko Tech IV-R0422"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-HM100"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek SD81x1"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive WN/POE-2600HD"));
		addProvider(new CameraAvTechAvSeries.CameraProvider("AVTECH", "AVTECH AVx 252"));
		addProvider(new CameraAvTechAvSeries.CameraProvider("Logilink", "Logilink WC0016"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Apexis", "Apexis APM-H804-WS"));
		addProvider(new CameraPanasonicWjHd220.CameraProvider("Panasonic", "Panasonic WJ-HD220"));
		addProvider(new CameraOpenEyeXSeries.CameraProvider("OpenEye", "OpenEye X Series"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-SC385"));
		addProvider(new CameraWebDiginet5.CameraProvider(" Unknown Brand", "WebDVR Diginet 5.0"));
		addProvider(new CameraNuuoDvr.CameraProvider("DLink", "DLink DNS-722"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro NC150/420/500"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP55/60"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP570"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Loftek", "Loftek HDX 2640"));
		addProvider(new CameraCompro.CameraProvider("PROCCTV", "PROCCTV CamView P Series"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Apexis", "Apexis H Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", "Apexis J Series"));
		addProvider(new CameraMessoaNdf831.CameraProvider("AirLive", "AirLive POE-5010HD"));
		addProvider(new CameraQseeDvr.CameraProvider("Gadspot", "Gadspot GS2x06 w/ Mobile Port"));
		addProvider(new CameraZmodoH9106.CameraProvider("Gadspot", "Gadspot GS2x06 w/ Media Port"));
		addProvider(new CameraVonnicDksy0804d.CameraProvider("Vonnic", "Vonnic DKSY0804D"));
		addProvider(new CameraFuhoHa1648.CameraProvider(" Unknown Brand", "HD-128S"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Vonnic", "Vonnic C907IP"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-932"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis Mini319"));
		addProvider(new CameraZmodoH9106.CameraProvider("Swann", "Swann DVR4-2550"));
		addProvider(new CameraWebguard2.CameraProvider("SYSCOM", "SYSCOM ED/CD/HD/NC"));
		addProvider(new CameraHikDvr84.CameraProvider("EPCOM", "EPCOM EV Series"));
		addProvider(new CameraWebguardRevoR4Dvr3.CameraProvider("Revo", "Revo R4DVR3"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-942"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-6815"));
		addProvider(new CameraMeritHdCamera.CameraProvider("Merit Lilin", "Merit Lilin iMEGAPRO Camera"));
		addProvider(new CameraMeritDvr3xxNdr1xx.CameraProvider("Merit Lilin", "Merit Lilin DVR5xx"));
		addProvider(new CameraWebguard2Ch4.CameraProvider("Pacom", "Pacom PDRH-440"));
		addProvider(new CameraNuSpectraType3.CameraProvider("NuSpectra", "NuSpectra Type 3"));
		addProvider(new CameraAviosys9360.CameraProvider("AVIOSYS", "AVIOSYS 9360"));
		addProvider(new CameraBrickComIpCam.CameraProvider("LevelOne", "LevelOne FCS-6010"));
		addProvider(new CameraQseeDvr.CameraProvider("Night Owl", "Night Owl FS w/ Mobile Port"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Acromedia", "Acromedia IN/EX Series"));
		addProvider(new CameraTibetsystemH264Dvr.CameraProvider("Swann", "Swann DVR16-8900"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8602"));
		addProvider(new CameraOpenEyeXSeries.CameraProvider("Toshiba", "Toshiba Surveillix DVR Series"));
		addProvider(new CameraSumasSmDv16Gn11.CameraProvider("Sumas", "Sumas SM-DV16GN11"));
		addProvider(new CameraSpecoThDvr.CameraProvider("Speco Tech", "Speco Tech DVR4TL250"));
		addProvider(new CameraBlueIris3.CameraProvider("Blue Iris", "Blue Iris v3"));
		addProvider(new CameraSumasSmDv16Gn11.CameraProvider("Active Vision", "Active Vision SX-360(2)"));
		addProvider(new CameraWebguardPanasonicWjHl204.CameraProvider("Panasonic", "Panasonic WJ-HL204"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Toshiba", "Toshiba IK-WB70A"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2230"));
		addProvider(new CameraDico800.CameraProvider(" Unknown Brand", "Dico-800"));
		addProvider(new CameraHuntDvr08CH.CameraProvider("SVAT", "SVAT CV500"));
		addProvider(new CameraYokoTechRyk9324N.CameraProvider("SVAT", "SVAT CLEARVU4"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Digital Watchdog", "Digital Watchdog VMAX-D1 Mobile"));
		addProvider(new CameraVstarcamH6837v2.CameraProvider(" Unknown Brand", "H6837WI (2)"));
		addProvider(new CameraVstarcamH6837v2.CameraProvider("EasyN", "EasyN H6-837"));
		addProvider(new CameraAnxinH264Alternate.CameraProvider("GOING", "GOING GT-NMS-D2W Alternate"));
		addProvider(new CameraSiemensCcms1315.CameraProvider("Siemens", "Siemens CCMS1315"));
		addProvider(new CameraLinksysWvcSeries.CameraProvider("LevelOne", "LevelOne WCS-0040"));
		addProvider(new CameraZmodoH9106.CameraProvider("RaySharp", "Raysharp D9104B"));
		addProvider(new CameraSamsungSnc550.CameraProvider("Samsung", "Samsung SNC-550"));
		addProvider(new CameraPanasonicWjNd400.CameraProvider("Panasonic", "Panasonic WJ-ND400"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive WL-2600CAM"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("Edimax", "Edimax IC-9000"));
		addProvider(new CameraZmodoH9116UvdhMobilePort.CameraProvider("Zmodo", "Zmodo H9116UVDH w/ Mobile Port"));
		addProvider(new CameraPanasonicWjNd400.CameraProvider("Panasonic", "Panasonic WJ-NV200"));
		addProvider(new CameraTrekAiBall.CameraProvider("Trek", "Trek Ai-Ball"));
		addProvider(new CameraHisung3016BCellPort.CameraProvider(" Unknown Brand", "DVR-9008HV w/ Cell Port"));
		addProvider(new CameraBvusaDvr.CameraProvider("Active Vision", "Active Vision SX-1200"));
		addProvider(new CameraVivotekVs8401.CameraProvider("Vivotek", "Vivotek VS8401 Video Server"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio F3206"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio B7210"));
		addProvider(new CameraPixordP1401VideoServer.CameraProvider("Pixord", "Pixord P-1401 Video Server"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive WL-260CAM"));
		// All three generic entries start both arguments with a space. Wherever such strings reach
		// a sorted array, they sort ahead of all letter- and digit-initial entries, and among
		// these three, "...over H" precedes "...over T" precedes "...over U".
		addProvider(new CameraGenericUrlRtsp.CameraProvider(" Generic URL", " Generic RTSP over UDP"));
		addProvider(new CameraGenericUrlRtspTcp.CameraProvider(" Generic URL", " Generic RTSP over TCP"));
		addProvider(new CameraGenericUrlRtspHttp.CameraProvider(" Generic URL", " Generic RTSP over HTTP"));
		addProvider(new CameraArlottoAr1500.CameraProvider("arlotto", "arlotto AR1500"));
		addProvider(new CameraAvTechAvc791.CameraProvider("AVTECH", "AVTECH AVC791 DVR"));
		addProvider(new CameraSpecoRsDvr.CameraProvider("Speco Tech", "Speco Tech RS DVR"));
		addProvider(new CameraLinksysWvc54Gc.CameraProvider("Linksys", "Linksys WVC54GC"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Savitmicro", "Savitmicro IP350W"));
		addProvider(new CameraLogitechAlert.CameraProvider("Logitech", "Logitech Alert"));
		addProvider(new CameraVstarcamH6837v2.CameraProvider("EasySE", "EasySE H3e"));
		addProvider(new CameraLevelOneType5.CameraProvider("Allnet", "Allnet ALL2295"));
		addProvider(new CameraContaCam.CameraProvider("Contaware", "ContaCam Server"));
		addProvider(new CameraAposonicAS0401R1.CameraProvider("Aposonic", "Aposonic A-S0401R1"));
		addProvider(new CameraAposonicAS0401R1.CameraProvider("Astak", "Astak CM-818DVR4V"));
		addProvider(new CameraSpecoThMpeg4.CameraProvider("DynaColor", "DynaColor DynaGuard 100"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8620"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Timhillone", "Timhillone UC7008WH"));
		addProvider(new CameraLinksysWvc54Gc.CameraProvider("Linksys", "Linksys WVC54G MPEG4"));
		addProvider(new CameraLinksysWvc54Gc.CameraProvider("Planet", "Planet ICA-150 MPEG4"));
		// A fourth generic class shares the " Generic URL" first argument with the three RTSP
		// entries above. If their categories match, they share one bucket in
		// getCategoryMakeModels.
		addProvider(new CameraGenericUrlFfmpeg.CameraProvider(" Generic URL", " Generic Video URL"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Vonnic", "Vonnic C909IP"));
		addProvider(new CameraHeeToo.CameraProvider("HeeToo", "HeeToo HT8260"));
		addProvider(new CameraCiscoVc240.CameraProvider("Cisco", "Cisco VC220"));
		addProvider(new CameraISpy.CameraProvider("iSpy", "iSpy Server"));
		addProvider(new CameraZmodoH9106.CameraProvider("Defender", "Defender SN502-4CH-002 w/ Media Port"));
		addProvider(new CameraGeDigia2.CameraProvider("GE", "GE Digia 2"));
		addProvider(new CameraPanasonicWjRt416.CameraProvider("Panasonic", "Panasonic WJ-RT416"));
		addProvider(new CameraGeovisionGvCamera.CameraProvider("Geovision", "Geovision GV Camera"));
		addProvider(new CameraYcamBulletHd.CameraProvider("Y-Cam", "Y-Cam Bullet HD"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8910W"));
		addProvider(new CameraAvTechAvn80x.CameraProvider("AVTECH", "AVTECH AVN80X"));
		addProvider(new CameraAvTechAvn80x.CameraProvider("Logilink", "Logilink WC0022"));
		addProvider(new CameraYcamOriginal.CameraProvider("Y-Cam", "Y-Cam Original"));
		addProvider(new CameraAnxinRtsp.CameraProvider("GOING", "GOING GT-DVS-WH900 RTSP"));
		addProvider(new CameraSamsungStw.CameraProvider("Samsung", "Samsung SNP-3301"));
		addProvider(new CameraIView42.CameraProvider("I-View", "I-View 4.2"));
		// Two Bosch classes cover the same model numbers and differ only in the label text.
		// getProvider can tell them apart only if each class's supportsCamera distinguishes the
		// two strings.
		addProvider(new CameraBosch400Dvr.CameraProvider("Bosch", "Bosch DVR RTSP 440/480/600"));
		addProvider(new CameraBosch400DvrH264.CameraProvider("Bosch", "Bosch DVR H.264 440/480/600"));
		addProvider(new CameraTfs1612.CameraProvider(" Unknown Brand", "TFS-1612"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Savitmicro", "Savitmicro IP-2000HW"));
		addProvider(new CameraEdimaxIc9000Rtsp.CameraProvider("Edimax", "Edimax IC-9000 RTSP"));
		addProvider(new CameraLorexLnz4001.CameraProvider("Zavio", "Zavio P5110/P5115"));
		addProvider(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", "Micronet SP55xxHTM"));
		addProvider(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", "Micronet SP5923"));
		addProvider(new CameraMicronetSp5523W.CameraProvider("Micronet", "Micronet SP5523W"));
		addProvider(new CameraCynixIvs100.CameraProvider(" Unknown Brand", "IVS-100"));
		addProvider(new CameraNuvicoEdDvr.CameraProvider("Nuvico", "Nuvico EasyNet DVR"));
		addProvider(new CameraLinksysWvc54Gc.CameraProvider("Sony", "Sony SNC-M1/M3 MPEG4"));
		addProvider(new Camera1KingH361P2pPort.CameraProvider("3rd Eye", "3rd Eye NC6200 w/ P2P Port"));
		addProvider(new CameraSamsungShr1041.CameraProvider("Samsung", "Samsung SHR-1041"));
		addProvider(new CameraQseeQt426.CameraProvider("Active Vision", "Active Vision SX-461/471"));
		addProvider(new CameraSamsungSrd.CameraProvider("Samsung", "Samsung SDE DVR"));
		addProvider(new CameraVideoIQCrd208.CameraProvider("VideoIQ", "VideoIQ CRD208"));
		addProvider(new CameraOpenEyeESeries.CameraProvider("Honeywell", "Honeywell HDRP H.264"));
		addProvider(new CameraCynixIvs100.CameraProvider("AgileMesh", "AgileMesh G1"));
		addProvider(new CameraAgileMeshG2.CameraProvider("AgileMesh", "AgileMesh G2"));
		addProvider(new CameraEtrovisionEvXx5xH264.CameraProvider("Etrovision", "Etrovision EV6250A"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TP-Link", "TP-Link TL-SC3430"));
		addProvider(new CameraWebDiginet5.CameraProvider("Kodicom", "Kodicom Diginet 5.2"));
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam Bullet SD"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive POE-280HD"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMEG-70P/70DVIR"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMEG-80PIR"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMS1 Video Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Elro", "Elro C903IP"));
		addProvider(new CameraSamsungSrn.CameraProvider("Samsung", "Samsung SRN NVR"));
		// Paired classes for one model follow the same pattern as elsewhere: a base class and a
		// separate class whose label carries "(rtsp)".
		addProvider(new CameraHdlHmegHikvision.CameraProvider("HDL", "HDL HMEG-70/70W"));
		addProvider(new CameraHdlHmegHikvisionRtsp.CameraProvider("HDL", "HDL HMEG-70/70W (rtsp)"));
		addProvider(new CameraYokoTechRykip8dh.CameraProvider("Yoko Tech", "Yoko Tech RYK-IP 8/D/H Series"));
		addProvider(new CameraSiemensCcis1425.CameraProvider("Siemens", "Siemens CCIS1425"));
		addProvider(new CameraPanasonicWjHd500.CameraProvider("Panasonic", "Panasonic WJ-HD500"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TSM", "TSM IPZW400"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PT8133"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis PT7131W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis IP602W"));
		addProvider(new CameraNetgearNvr30.CameraProvider("Netgear", "Netgear NVR v3.0"));
		addProvider(new CameraHuntDvr08CH.CameraProvider("Merit Lilin", "Merit Lilin DVR204"));
		addProvider(new CameraSonyRz30.CameraProvider("Sony", "Sony SNC-RZ50"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony IP Camera"));
		addProvider(new CameraTrekAiBall.CameraProvider("Smart Witness", "SMART-I Mini WiFi"));
		addProvider(new CameraAxis.CameraProvider("Axis", "Axis IP Camera"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Micronet", "Micronet SP5532SP/SW"));
		addProvider(new CameraFlexWatch11xxRtsp.CameraProvider("FlexWatch", "FlexWatch FW11xx RTSP"));
		addProvider(new CameraMonopriceH264DvrMobile.CameraProvider("MonoPrice", "MonoPrice H264 DVR (mobile)"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("eneo", "eneo GXD-1710M/IR"));
		addProvider(new CameraMicronetSp55xxHtm.CameraProvider("eneo", "eneo PXD-2018PTZ1080"));
		addProvider(new CameraHoneywellHdrpPerformanceSeries.CameraProvider("Honeywell", "Honeywell HDRP Performance Series"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive IP-200"));
		addProvider(new CameraAnxinRtsp.CameraProvider("Histream", "Histream RTSP IP Camera"));
		addProvider(new CameraAxisSharedCam.CameraProvider("Axis", "Axis Public WebCam"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek IP7160"));
		addProvider(new CameraTelesteMpxSeries.CameraProvider("Teleste", "Teleste MPX Series"));
		// One class is registered under five brand strings, HiSilicon, Zmodo, Q-See, Swann and
		// Night Owl, each with its own label. These five entries sit next to each other in the
		// provider list, but after sorting their labels land far apart under their own brands.
		addProvider(new CameraHiSiliconRtspTcpDvr.CameraProvider("HiSilicon", "HiSilicon RTSP(TCP) DVR"));
		addProvider(new CameraHiSiliconRtspTcpDvr.CameraProvider("Zmodo", "Zmodo RTSP(TCP) DVR"));
		addProvider(new CameraHiSiliconRtspTcpDvr.CameraProvider("Q-See", "Q-See RTSP(TCP) DVR"));
		addProvider(new CameraHiSiliconRtspTcpDvr.CameraProvider("Swann", "Swann RTSP(TCP) DVR"));
		addProvider(new CameraHiSiliconRtspTcpDvr.CameraProvider("Night Owl", "Night Owl RTSP(TCP) DVR"));
		addProvider(new CameraAvTechAvn80x.CameraProvider("AVTECH", "AVTECH AVN362"));
		addProvider(new CameraVstarcamH6837.CameraProvider("Micronet", "Micronet SP5220"));
		addProvider(new CameraCiscoCivsIpc2611.CameraProvider("Cisco", "Cisco CIVS-IPC-2611"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis P7214 Video Encoder"));
		addProvider(new CameraSamsungSrd.CameraProvider("Samsung", "Samsung SHR DVR"));
		addProvider(new CameraIndigoSecurityHdxxP.CameraProvider(" Unknown Brand", "Indigo Security HDxxP DVR"));
		addProvider(new CameraPanasonicWjNt304.CameraProvider("Panasonic", "Panasonic WJ-NT304"));
		addProvider(new CameraDigitalWatchdogVmaxTcpDvr.CameraProvider("Digital Watchdog", "Digital Watchdog VMAX DVR (tcp)"));
		addProvider(new CameraVitekVTH160.CameraProvider("Vitek", "Vitek VT-H160"));
		addProvider(new CameraVitekVTH160Mpeg4.CameraProvider("SuperCircuits", "SuperCircuits dmr27u DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("X10", "X10 AirSight"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV Series"));
		addProvider(new CameraItxKmwSpes01.CameraProvider("KMW", "KMW SPES-01"));
		addProvider(new CameraActiNvrH264.CameraProvider("ACTi", "ACTi NVR H.264"));
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider("WatchNET", "WatchNET WTE DVR Card"));
		addProvider(new CameraMammothTechH264DvrCard2.CameraProvider("WatchNET", "WatchNET WTE DVR H.264"));
		addProvider(new CameraZmodoH9106.CameraProvider("Q-See", "Q-See DVR w/ Media Port (2)"));
		addProvider(new CameraZmodoH9106.CameraProvider("SVAT", "SVAT DVR w/ Media Port (2)"));
		addProvider(new CameraShixin109HRtsp.CameraProvider("SmartIndustry", "SmartIndustry DOZ27 RTSP"));
		addProvider(new CameraNvs1011Wr.CameraProvider(" Unknown Brand", "NVS1011WR"));
		// A DVR RTSP class, a camera RTSP class and, a few lines down, a camera TCP class are all
		// registered with Dahua strings, next to the older CameraDahuaDvr entries. Only the label
		// selects among them.
		addProvider(new CameraDahuaDvrRtsp.CameraProvider("Dahua", "Dahua DVR RTSP"));
		addProvider(new CameraDahuaDvrRtsp.CameraProvider(" Unknown Brand", "WebService v3.0 RTSP"));
		addProvider(new CameraDahuaIpRtsp.CameraProvider("Dahua", "Dahua Camera RTSP"));
		addProvider(new CameraProvideoWcSeries.CameraProvider("Provideo", "Provideo SD-65/75XMP"));
		addProvider(new CameraAvTechAvi201z.CameraProvider("AVTECH", "AVTECH AVI201Z"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Smarthome", "Smarthome IP Cam 75790"));
		addProvider(new CameraDahuaWatchnet.CameraProvider("WatchNET", "WatchNET E-96032RT"));
		addProvider(new CameraDahuaIpTcp.CameraProvider("Dahua", "Dahua Camera TCP"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne FCS-0050"));
		addProvider(new CameraLevelOne0030Rtsp.CameraProvider("Brickcom", "BrickCom xx-100 RTSP"));
		addProvider(new CameraLevelOneFcs3091.CameraProvider("LevelOne", "LevelOne FCS-0071"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek CXS 3200"));
		addProvider(new CameraIcyBoxIbCam200x.CameraProvider("Icy Box", "Icy Box IB-CAM200x"));
		addProvider(new CameraIcyBoxIbCam200xRtsp.CameraProvider("Icy Box", "Icy Box IB-CAM200x RTSP"));
		addProvider(new CameraUbiquitiAirCamRtsp.CameraProvider("Ubiquiti", "Ubiquiti AirCam RTSP"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8608"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2103"));
		addProvider(new CameraEzSyscomPcCardDvr.CameraProvider(" Unknown Brand", "PCBased DVR (EZ Syscom)"));
		addProvider(new CameraSpecoThMpeg4.CameraProvider("Speco Tech", "Speco Tech TN(mpeg4) DVR"));
		addProvider(new CameraMaceEdr4011N.CameraProvider("MACE", "Mace Exxis EDR4011N"));
		addProvider(new CameraCompro.CameraProvider("ZyXEL", "ZyXEL IPC36xx/46xx"));
		addProvider(new CameraBlueIris3H264.CameraProvider("Blue Iris", "Blue Iris v3 H.264"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Rosewill", "Rosewill RXS-3323"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Rosewill", "Rosewill RXS-3211"));
		addProvider(new CameraProbePtiH2100.CameraProvider("Probe", "Probe PTI-H2100"));
		addProvider(new CameraDahuaDvr.CameraProvider("Q-See", "Q-See QC448 DVR"));
		addProvider(new CameraDahuaDvr.CameraProvider("Q-See", "Q-See DVR w/ TCP Port"));
		addProvider(new CameraZonetZvc7640.CameraProvider("ABUS", "ABUS TVIP62000"));
		addProvider(new CameraApproLc74xx.CameraProvider("eneo", "eneo GXC-1606M-IR"));
		addProvider(new CameraEneoNld1401.CameraProvider("eneo", "eneo NLD/NXC/NXD camera"));
		addProvider(new CameraFlexWatch11xxRtsp.CameraProvider("eneo", "eneo PTB Series"));
		addProvider(new CameraFlexWatch11xxRtsp.CameraProvider("eneo", "eneo PXB/PXD-2020/2080"));
		addProvider(new CameraEverfocusEdvsEdvr.CameraProvider("Zmodo", "Zmodo DVR-H9118V"));
		addProvider(new CameraVivotekNr8x01.CameraProvider("Vivotek", "Vivotek NR8x01 NVR"));
		addProvider(new CameraShixin109H.CameraProvider("Shixin", "Shixin IP-510H"));
		addProvider(new CameraAvsNvr.CameraProvider("AVS", "AVS NVR"));
		addProvider(new CameraJvcVnT216vpru.CameraProvider("JVC", "JVC-VN-T216VPRU"));
		// A "v2" class appears alongside the original 1King classes. This entry is filed under "
		// Unknown Brand" while the earlier 1King H361 entries use the "1King" and "3rd Eye"
		// strings.
		addProvider(new Camera1KingH361v2.CameraProvider(" Unknown Brand", "540TVL 10X PTZ"));
		addProvider(new CameraUnitekUdrDvr.CameraProvider("UNIMO", "UNIMO UDR-708"));
		addProvider(new CameraWisonA5P201.CameraProvider(" Unknown Brand", "WS-A5P201"));
		addProvider(new CameraYcamOriginal.CameraProvider("Sharx", "Sharx SCNC-2601"));
		addProvider(new CameraSpecoThSamsung.CameraProvider("Samsung", "Samsung GVI AR-6160"));
		addProvider(new CameraClintonCeDvr1600.CameraProvider("Clinton Electronics", "Clinton CE-DVR1600"));
		addProvider(new CameraAlinkingAl9211.CameraProvider("Alinking", "Alinking AL-9211"));
		addProvider(new CameraLinksysWvc54Gc.CameraProvider("Cisco", "Cisco 2500 IP Camera"));
		addProvider(new CameraDigitalEyeDvr.CameraProvider("WebDataTech", "WebDataTech DigitalEye DVR"));
		addProvider(new CameraShixin109HRtspOld.CameraProvider("Shixin", "Shixin IP-109H RTSP"));
		addProvider(new CameraJvcVnSeriesH264.CameraProvider("JVC", "JVC VN H264"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI9820"));
		addProvider(new CameraTecVozMpeg4Dvr.CameraProvider("TecVoz", "TECVOZ MPEG4 DVR"));
		addProvider(new CameraShixin109HRtsp.CameraProvider("EasyN", "EasyN H7 Series"));
		addProvider(new CameraZavio.CameraProvider("Beward", "Beward N Series"));
		addProvider(new CameraLevelOneType5.CameraProvider("Beward", "Beward BD Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", "PROCCTV Pet'zView"));
		addProvider(new CameraUnknownJa7216nc.CameraProvider(" Unknown Brand", "JA7216NC DVR"));
		addProvider(new CameraVivotek8000Series.CameraProvider("DLink", "DLink DCS-7110"));
		// These three use a nested DvrProvider type rather than CameraProvider. addProvider takes
		// a CameraProviderInterface, so these compile only because DvrProvider implements that
		// interface too, and they are filed exactly like the other entries.
		addProvider(new CameraAnxinH264.DvrProvider("Beward", "Beward B Series (H.264)"));
		addProvider(new CameraAnxinMjpeg.DvrProvider("Beward", "Beward B Series (MJPEG)"));
		addProvider(new CameraAnxinRtsp.DvrProvider("Beward", "Beward B Series (RTSP)"));
		addProvider(new CameraDigitalWatchdogIV3377Wtir.CameraProvider("Digital Watchdog", "Digital Watchdog iV3377WTIR"));
		addProvider(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", "DVR-9108B"));
		addProvider(new CameraDahuaDvr.CameraProvider("Dahua", "Dahua DH-IPC-HFW Camera"));
		addProvider(new CameraEVigiloDvrNvr.CameraProvider("eVigilo", "eVigilo DVR/NVR"));
		addProvider(new CameraGeneric9808DvrCard.CameraProvider(" Unknown Brand", "9404/9808 DVR PC Card"));
		addProvider(new CameraICatcherConsole.CameraProvider("iCode", "i-Catcher Console"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic BL-VT164"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek Sentinel D2/D3"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2130/2210"));
		addProvider(new CameraQseeDvr.CameraProvider("Elro", "Elro DVR74S w/ Mobile Port"));
		addProvider(new CameraFulixFxr3008.CameraProvider("Fulix", "Fulix FXR-3004/8/16"));
		addProvider(new CameraGeovisionGvCamera.CameraProvider("Geovision", "Geovision GV Video Server"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Toshiba", "Toshiba IK-WR14A"));
		addProvider(new CameraAvTechAvSeries.CameraProvider("AVTECH", "AVTECH AVN812"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("X10", "X10 AirSight XX39"));
		addProvider(new CameraEverfocusEdvr9di.CameraProvider("Everfocus", "Everfocus EDVR9DI"));
		addProvider(new CameraEverfocusEdvr16D1.CameraProvider("Everfocus", "Everfocus EDVR16D1"));
		addProvider(new CameraUnknownDn9104HfDvr.CameraProvider(" Unknown Brand", "DN9104HF DVR"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5222L"));
		addProvider(new CameraTibetsystemH264Dvr.CameraProvider("LG", "LG LE1004"));
		addProvider(new CameraZmodoH9106UV.CameraProvider("Lorex", "Lorex ECO 2 w/ Client Port"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("Hikvision", "Hikvision DS-2CD8153F-E"));
		addProvider(new CameraYcamBulletHd1080.CameraProvider("Y-Cam", "Y-cam Bullet HD 1080"));
		addProvider(new CameraUnknownIpq1658X.CameraProvider(" Unknown Brand", "IPQ1658X"));
		addProvider(new CameraVerintNextivaS18xx.CameraProvider("Verint", "Verint Nextiva S18xx"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV SW155/175"));
		addProvider(new CameraTecVozMpeg4Dvr.CameraProvider("Talon", "Talon MPEG4 NVR"));
		addProvider(new CameraSuperDvrTdSeries.CameraProvider("Q-See", "Q-See QSDT8PCRC"));
		addProvider(new CameraAviosysKamera9060Series.CameraProvider("Gembird", "Gembird CAM77IP"));
		addProvider(new CameraSamsungShr5082.CameraProvider("Samsung", "Samsung SHR-5082"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-1520"));
		// From here the second argument is a file name rather than a model label. What addProvider
		// stores as the make/model is whatever this provider's getCameraMakeModel returns, which
		// need not be this string.
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Argentina", "bc_argentina.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Aruba", "bc_aruba.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Australia", "bc_australia.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Bahamas", "bc_bahamas.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Canada", "bc_canada.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Canary Islands", "bc_canary_islands.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Chile", "bc_chile.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Cook Island", "bc_cook_island.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Denmark", "bc_denmark.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Egypt", "bc_egypt.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams France", "bc_france.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams French Polynesia", "bc_french_polynesia.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Germany", "bc_germany.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Greece", "bc_greece.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Ireland", "bc_ireland.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Italy", "bc_italy.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Malta", "bc_malta.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Mexico", "bc_mexico.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Monaco", "bc_monaco.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Morocco", "bc_morocco.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Netherlands", "bc_netherlands.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Netherlands Antilles", "bc_netherlands_antilles.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams New Zealand", "bc_new_zealand.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Philippines", "bc_philippines.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Portugal", "bc_portugal.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Puerto Rico", "bc_puerto_rico.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams South Africa", "bc_south_africa.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Spain", "bc_spain.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Thailand", "bc_thailand.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams UK", "bc_uk.txt"));
		// These first arguments contain a space after the comma. A string shaped like "Beach Cams
		// US, Alaska" has three spaces, so splitting at the second space, as
		// getWebCamLocationDescriptions does, gives "Beach Cams" and "US, Alaska".
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Alaska", "bc_us_ak.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Alabama", "bc_us_al.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Arizona", "bc_us_az.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, California", "bc_us_ca.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Delaware", "bc_us_de.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Florida", "bc_us_fl.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Georgia", "bc_us_ga.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Hawaii", "bc_us_hi.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Massachusetts", "bc_us_ma.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Maryland", "bc_us_md.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Maine", "bc_us_me.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Minnesota", "bc_us_mn.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, North Carolina", "bc_us_nc.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, New Hampshire", "bc_us_nh.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, New Jersey", "bc_us_nj.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, New York", "bc_us_ny.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Oregon", "bc_us_or.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Rhode Island", "bc_us_ri.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, South Carolina", "bc_us_sc.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Texas", "bc_us_tx.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Virginia", "bc_us_va.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams US, Washington", "bc_us_wa.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Virgin Islands", "bc_virgin_islands.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Sweden", "bc_sweden.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Switzerland", "bc_switzerland.txt"));
		addProvider(new CameraBeachCamsGeneric.CameraProvider("Beach Cams Brazil", "bc_brazil.txt"));
		// These first arguments have no space after the comma. Split at the second space, "College
		// Cams US,KY" gives "College Cams" and "US,KY", so strings of either shape group under the
		// same two leading words.
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,KY", "cc_us_ky.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MD", "cc_us_md.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,NH", "cc_us_nh.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,IN", "cc_us_in.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams UK", "cc_uk.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MA", "cc_us_ma.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MN", "cc_us_mn.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,CA", "cc_us_ca.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,WI", "cc_us_wi.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,TN", "cc_us_tn.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,VT", "cc_us_vt.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,AR", "cc_us_ar.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,PA", "cc_us_pa.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,NC", "cc_us_nc.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,FL", "cc_us_fl.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MO", "cc_us_mo.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,UT", "cc_us_ut.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,SC", "cc_us_sc.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,CO", "cc_us_co.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,NY", "cc_us_ny.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,CT", "cc_us_ct.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MS", "cc_us_ms.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,WY", "cc_us_wy.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Canada", "cc_canada.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Romania", "cc_romania.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Sweden", "cc_sweden.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,ID", "cc_us_id.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,LA", "cc_us_la.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,WA", "cc_us_wa.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Germany", "cc_germany.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,NE", "cc_us_ne.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,IL", "cc_us_il.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,IA", "cc_us_ia.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,OR", "cc_us_or.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Switzerland", "cc_switzerland.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,HI", "cc_us_hi.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,AZ", "cc_us_az.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams Norway", "cc_norway.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,TX", "cc_us_tx.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,RI", "cc_us_ri.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MI", "cc_us_mi.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,ND", "cc_us_nd.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,GA", "cc_us_ga.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,VA", "cc_us_va.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,NM", "cc_us_nm.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,OK", "cc_us_ok.txt"));
		addProvider(new CameraCollegeCamsGeneric.CameraProvider("College Cams US,MT", "cc_us_mt.txt"));
		
		// Most traffic regions use one generic class, but several use region-specific classes,
		// among them New York, Massachusetts, Singapore, Australia, Tennessee, Hong Kong, Indiana,
		// Oklahoma, Finland, Belgium, Montana, Alaska and Indonesia. Moving a region to the
		// generic class means changing the class on its line.
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WA", "tc_us_wa.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CA", "tc_us_ca.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,GA", "tc_us_ga.txt"));
		// A region-specific class takes the same two-argument form as the generic one, so swapping
		// the class name is the only change needed to switch a region.
		addProvider(new CameraTrafficCamsUsNy.CameraProvider("Traffic Cams US,NY", "tc_us_ny.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NJ", "tc_us_nj.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams UK", "tc_uk.txt"));
		addProvider(new CameraTrafficCamsUsMa.CameraProvider("Traffic Cams US,MA", "tc_us_ma.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,TX", "tc_us_tx.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Spain", "tc_spain.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Germany", "tc_germany.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams France", "tc_france.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Netherlands", "tc_netherlands.txt"));
		addProvider(new CameraTrafficCamsSingapore.CameraProvider("Traffic Cams Singapore", "tc_singapore.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Canada", "tc_canada.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,VA", "tc_us_va.txt"));
		// The slash and dot in this string are ordinary characters to every collection here;
		// sorting compares them by character code after case folding.
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MD/Wash.DC", "tc_us_md.txt"));
		addProvider(new CameraTrafficCamsAustralia.CameraProvider("Traffic Cams Australia", "tc_australia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,OH", "tc_us_oh.txt"));
		addProvider(new CameraTrafficCamsUsTn.CameraProvider("Traffic Cams US,TN", "tc_us_tn.txt"));
		addProvider(new CameraTrafficCamsHongKong.CameraProvider("Traffic Cams Hong Kong", "tc_hongkong.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,HI", "tc_us_hi.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,PA", "tc_us_pa.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,AZ", "tc_us_az.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,IL", "tc_us_il.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CO", "tc_us_co.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NV", "tc_us_nv.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,KY", "tc_us_ky.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,FL", "tc_us_fl.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,KS/MO", "tc_us_ksmo.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MN", "tc_us_mn.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,OR", "tc_us_or.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WI", "tc_us_wi.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NH", "tc_us_nh.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,IA", "tc_us_ia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MI", "tc_us_mi.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MO", "tc_us_mo.txt"));
		addProvider(new CameraTrafficCamsUsIn.CameraProvider("Traffic Cams US,IN", "tc_us_in.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NC", "tc_us_nc.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,SC", "tc_us_sc.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,LA", "tc_us_la.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,AL", "tc_us_al.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CT", "tc_us_ct.txt"));
		addProvider(new CameraTrafficCamsUsOk.CameraProvider("Traffic Cams US,OK", "tc_us_ok.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Denmark", "tc_denmark.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Thailand", "tc_thailand.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MS", "tc_us_ms.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Argentina", "tc_argentina.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NM", "tc_us_nm.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,UT", "tc_us_ut.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,DE", "tc_us_de.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Norway", "tc_norway.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Scotland", "tc_scotland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Malaysia", "tc_malaysia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,RI", "tc_us_ri.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NE", "tc_us_ne.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,SD", "tc_us_sd.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Italy", "tc_italy.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Sweden", "tc_sweden.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams New Zealand", "tc_newzealand.txt"));
		addProvider(new CameraTrafficCamsFinland.CameraProvider("Traffic Cams Finland", "tc_finland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Taiwan", "tc_taiwan.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Slovenia", "tc_slovenia.txt"));
		addProvider(new CameraTrafficCamsBelgium.CameraProvider("Traffic Cams Belgium", "tc_belgium.txt"));
		addProvider(new CameraTrafficCamsUsMt.CameraProvider("Traffic Cams US,MT", "tc_us_mt.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Brazil", "tc_brazil.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,ID", "tc_us_id.txt"));
		addProvider(new CameraTrafficCamsUsAk.CameraProvider("Traffic Cams US,AK", "tc_us_ak.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Mexico", "tc_mexico.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Switzerland", "tc_switzerland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WY", "tc_us_wy.txt"));
		addProvider(new CameraTrafficCamsIndonesia.CameraProvider("Traffic Cams Indonesia", "tc_indonesia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Greece", "tc_greece.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Czech", "tc_czech.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Luxembourg", "tc_luxembourg.txt"));
		// This is the final registration. No addProvider call appears after the constructor in the
		// shown code, so the cache is built once on first read and never cleared afterwards.
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Ireland", "tc_ireland.txt"));
	}

	/**
	 * Files one provider into every pre-sort structure: the ordered provider list, the web or IP
	 * label list and category set, and the per-category bucket. It takes no lock, while
	 * buildArrayLists is synchronized; in the shown code it runs only inside the constructor,
	 * before getSingleton stores the instance. Duplicate labels are not detected, so a second
	 * provider with the same make/model adds a second list entry and a second bucket entry.
	 */
	void addProvider(CameraProviderInterface provider)
	{
		// Appended first and unconditionally, so list position equals call order, which is the
		// tie-breaker getProvider relies on.
		m_listProviders.add(provider);
		
		// Read once and used both for the category set and as the bucket key, so each provider is
		// filed under exactly one category. A null category would be accepted by the HashSet and
		// HashMap, but the case-insensitive sort in buildArrayLists would then throw a
		// NullPointerException, so providers must report a non-null value.
		String category = provider.getCategory();
		
		// capability 2048 marks a web cam
		boolean bIsWebCam = provider.hasCapability(2048);
		
		// Exactly one branch runs, so each provider counts toward either the web lists or the IP
		// lists, never both. A category can still appear in both sets when web and IP providers
		// report the same one.
		if (bIsWebCam)
		{
			// getCameraMakeModel is called here and again for the bucket below. Both calls must
			// return the same string, or the flat list and the category bucket would disagree
			// about the label.
			_preWebCams.add(provider.getCameraMakeModel());
			_preWebCamCategories.add(category);
		}
		else
		{
			// The IP side is a List, so two providers reporting the same label produce two
			// identical rows in getCameraMakeModels(false). The category Set on the next line
			// keeps one copy of a repeated category.
			_preIpCams.add(provider.getCameraMakeModel());
			_preIpCamCategories.add(category);
		}
		
		// Get-or-create of the category bucket. A new bucket starts empty and is stored before the
		// label is added, so the first provider of a category lands in it like any other.
		List<String> cams = _preCategorizedProviders.get(category);
		
		if (cams == null)
		{
			cams = new ArrayList<>();
			_preCategorizedProviders.put(category, cams);
		}
		
		// Web and IP labels go into the same bucket when they share a category, so
		// getCategoryMakeModels does not separate them. The bucket stays in insertion order until
		// buildArrayLists copies it.
		cams.add(provider.getCameraMakeModel());
		
		// clear any prebuilt arrays of providers
		_categorizedProviders = null;
	}
	
	/**
	 * Turns the raw lists and sets into the sorted arrays that the public getters return. The null
	 * check on _categorizedProviders is the only staleness test: addProvider nulls it, and the
	 * first reader afterwards rebuilds everything. Being synchronized makes concurrent first
	 * readers wait for one build instead of each building; the getters read the array fields after
	 * this returns.
	 */
	synchronized void buildArrayLists()
	{
		// A non-null map means every derived array was built after the last addProvider, so later
		// calls return at once without touching any collection.
		if (_categorizedProviders == null)
		{
			// process lists and build them into sorted arrays
			_categorizedProviders = new HashMap<>();
			
			// Iterates a HashMap key set, whose order is unspecified. That does not matter,
			// because each bucket is sorted on its own and stored under its own key.
			for (String category: _preCategorizedProviders.keySet())
			{
				List<String> providers = _preCategorizedProviders.get(category);
				
				// toArray with a zero-length array allocates one of the right size. The copy
				// leaves the bucket list in insertion order, so a later rebuild sorts from the
				// same unsorted source.
				String[] arrProviders = providers.toArray(new String[0]);
				
				// CASE_INSENSITIVE_ORDER keeps lowercase-initial labels among their letter. For
				// example, "eneo GXD-1710M/IR" sorts after "Edimax IC-1520" because 'n' follows
				// 'd', whereas plain String order would push it after every capitalised label.
				// Digits compare as characters, so "DCS-1000" precedes "DCS-900".
				Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);

				// The map was created fresh at the start of this rebuild, so no bucket array from
				// an earlier build survives alongside the new ones.
				_categorizedProviders.put(category, arrProviders);
			}
		
			// Unlike the buckets, the IP list is sorted in place. A later addProvider appends to
			// the already sorted list and the next rebuild sorts it again. A null label would
			// throw inside the comparator here.
			Collections.sort(_preIpCams, String.CASE_INSENSITIVE_ORDER);
			
			// Copies the sorted list into the array returned by getCameraMakeModels(false). With
			// zero IP providers this is an empty array, not null.
			_ipCameraMakeModels = _preIpCams.toArray(new String[0]);
			// A Set has no order, so the copied array is sorted right after. Because the
			// constructor seeds " All Brands", this array has at least one entry after any build.
			_ipCamCategories = _preIpCamCategories.toArray(new String[0]);
			Arrays.sort(_ipCamCategories, String.CASE_INSENSITIVE_ORDER);
			
			// Same in-place case-insensitive sort as the IP list, applied to the web labels.
			// getWebCamLocationDescriptions relies on this order to keep labels with equal leading
			// words next to each other.
			Collections.sort(_preWebCams, String.CASE_INSENSITIVE_ORDER);
			
			_webCameraMakeModels = _preWebCams.toArray(new String[0]);
			// The web category set has no seeded entry, so this array is empty when no provider
			// reports the web-cam capability.
			_webCamCategories = _preWebCamCategories.toArray(new String[0]);
			Arrays.sort(_webCamCategories, String.CASE_INSENSITIVE_ORDER);
		}
	}

    /**
     * Returns the cached sorted array itself, not a copy, so callers must treat it as read-only: a
     * sort or edit would show up for every later caller until the next rebuild. After
     * buildArrayLists the result is never null, though it may be empty.
     */
    public String[] getCameraMakeModels(boolean bSelectWebCams)
	{
		buildArrayLists();
		
    	return bSelectWebCams ? _webCameraMakeModels : _ipCameraMakeModels;
	}
	
    /**
     * Returns the sorted categories for one side. The IP side includes " All Brands" from the
     * constructor; the web side holds only categories reported by web providers. Like the label
     * arrays, this is the shared cached array.
     */
    public String[] getCameraCategories(boolean bSelectWebCams)
	{
		buildArrayLists();
		
    	return bSelectWebCams ? _webCamCategories : _ipCamCategories; 
	}

	/**
	 * Looks up the sorted bucket for an exact category string; case and leading spaces count. An
	 * unknown category, including a differently cased one, returns null rather than an empty
	 * array, so callers must check. The bucket mixes web and IP labels that share the category,
	 * and the array returned is the cached one.
	 */
	public String[] getCategoryMakeModels(String category)
	{
		buildArrayLists();

		// HashMap.get matches exactly, so " Unknown Brand" and "Unknown Brand" are different keys,
		// and " All Brands" finds a bucket only if some provider reported it as its category.
		String[] output = _categorizedProviders.get(category);
    	
    	return output; 
	}
	
	/**
	 * Linear search over the providers in registration order. It returns the first provider whose
	 * supportsCamera accepts the label, or null for a null label or when none does. It reads only
	 * the provider list, so it does not trigger buildArrayLists. Each call costs up to one
	 * supportsCamera per provider, and getIpCamMakeModelDescriptionsWithCapabilities repeats that
	 * cost for every label.
	 */
	public CameraProviderInterface getProvider(String strCameraMakeModel)
	{
		CameraProviderInterface output = null;

		// A null label skips the scan and returns null, so supportsCamera never receives null from
		// this method.
		if (strCameraMakeModel != null)
		{
			for (CameraProviderInterface provider: m_listProviders)
			{
				// Matching is left entirely to the provider: whether it compares exactly, ignores
				// case or accepts several labels is decided there. That is why list order matters
				// when two providers could accept the same string.
				if (provider.supportsCamera(strCameraMakeModel))
				{
					output = provider;
					// Stops at the first match; later providers are never asked, even if they
					// would also accept the label.
					break;
				}
			}
		}

		return output;
	}

	/**
	 * Creates a camera for a label by finding its provider and delegating to it. It returns null
	 * for a null label, for a label no provider accepts, or when the provider itself returns null.
	 * The URL root, username, password and instance strings are passed through untouched; only the
	 * context is replaced.
	 */
	public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
	{
		CameraInterface output=null;
		
		if (strCameraMakeModel != null)
		{
			// Resolves the provider with the same first-match rule as getProvider, so the earliest
			// registered provider that accepts the label creates the camera.
			CameraProviderInterface provider = getProvider(strCameraMakeModel);

			if (provider != null)
			{
		        // A non-null context is swapped for its application context, which lives as long
		        // as the process, so the camera holds no reference to the caller's context. A null
		        // context is passed on as null rather than rejected.
		        output = provider.createCamera(context != null ? context.getApplicationContext() : context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
		        
		        // The instance string is set on the result again after creation, besides being
		        // passed into the provider's createCamera, so the camera carries it whatever the
		        // provider did with it. This step is skipped when creation returned null.
		        if (output != null)
		        	output.setCamInstance(strCamInstance);
			}
		}

		return output;
	}
	
	/**
	 * Builds a plain-text listing of web cam labels grouped by their first two words. Each group
	 * gets a heading line ending in a colon, then the rest of each label on its own tab-indented
	 * line. It reads the labels through the singleton, so the output always reflects the shared
	 * factory. An empty label array gives an empty string.
	 */
	public String getWebCamLocationDescriptions()
	{
		String strTemp;
		// Starts as null so that the first label always differs from it and opens a heading.
		String strLastCat=null;
		String strCat;
		
		// The labels arrive sorted case-insensitively, so labels that share their first two words
		// sit next to each other and each heading prints once. Labels whose leading words differ
		// only in case would still be adjacent, but they compare unequal below and get separate
		// headings.
		String[] arr = getSingleton().getCameraMakeModels(true);

		StringBuilder buf = new StringBuilder();

		for (String item: arr)
		{
			// category is the text before the second space
			int iStart = item.indexOf(' ');

			// The second search starts just past the first space to find the second one. Each
			// label needs at least two spaces. With exactly one space this returns -1; with none,
			// the first search gives -1, this search starts at index 0 and still returns -1.
			// Either way the substring below throws StringIndexOutOfBoundsException.
			iStart = item.indexOf(' ', iStart+1);

			// Worked example: for "Alpha Beta Gamma Delta" the first space is at index 5 and the
			// second at index 10. The heading text is therefore "Alpha Beta", and the remainder
			// taken from index 11 is "Gamma Delta".
			strCat = item.substring(0,iStart);

			// The comparison uses case-sensitive equals. Each heading is written as a newline, the
			// category, a colon and another newline, so non-empty output always begins with a
			// newline and headings are separated from the previous group.
			if (!strCat.equals(strLastCat))
				buf.append('\n').append(strCat).append(":\n");

			// Updated on every label, not only on headings, so the next label is always compared
			// with its immediate predecessor.
			strLastCat = strCat;

			// The remainder goes after a tab and ends with a newline. For the example above the
			// whole output is: newline, "Alpha Beta:", newline, tab, "Gamma Delta", newline.
			buf.append('\t').append(item.substring(iStart+1)).append('\n');
		}

		// The builder's text is returned as it is, with no trimming, so the leading newline and
		// the final newline both remain.
		strTemp = buf.toString();

		return strTemp;
	}
	
	/**
	 * Returns the IP category names one per line, in the same sorted order as
	 * getCameraCategories(false). The seeded " All Brands" is included with its leading space, and
	 * because that set is never empty after construction, the result is never an empty string.
	 */
	public String getIpCamMakeModelDescriptions()
	{
		// Reads through the singleton rather than through this instance, like the other two text
		// helpers, so a separately constructed factory's own categories are not used.
		String[] arr = CameraFactory.getSingleton().getCameraCategories(false);
		StringBuilder buf = new StringBuilder();
		
		for (String item : arr)
		{			
			buf.append(item);
			// Every entry, including the last, is followed by a newline, so the result always ends
			// with one.
			buf.append('\n');
		}
		
		String strTemp = buf.toString();
		
		return strTemp;
	}
	
	/**
	 * Builds HTML table rows, one per IP label: a cell with the label followed by six capability
	 * cells. No table, header or body tags are written, so the caller must wrap the rows. Each row
	 * costs one provider scan, so the total work grows with labels times providers.
	 */
	public String getIpCamMakeModelDescriptionsWithCapabilities()
	{
		// Iterates the sorted IP labels, so rows come out in the same case-insensitive order as
		// the picker list. Duplicate labels produce duplicate rows.
		String[] arr = CameraFactory.getSingleton().getCameraMakeModels(false);
		
		StringBuilder buf = new StringBuilder();
		
		CameraProviderInterface provider;
		
		for (String item : arr)
		{			
			// Each row is opened and closed within one iteration, so the output is a plain run of
			// complete rows with one per line.
			buf.append("<tr>");
			
			buf.append("<td>" + item + "</td>");
			
			// Each label is resolved back to a provider with a full first-match scan, so a label
			// that two providers accept shows the earlier provider's capabilities. The loop needs
			// every listed label to be accepted by some provider; a null here would throw on the
			// next capability test.
			provider = CameraFactory.getSingleton().getProvider(item);
			
			// Every row always gets all six cells, with &nbsp; for an absent capability, so the
			// columns stay aligned.
			if (provider.hasCapability(8))
				buf.append("<td>PTZ</td>"); else buf.append("<td>&nbsp;</td>");
			
			// Capability bit 4 fills the second capability column. The bits are tested
			// independently, so a provider can show any combination of the columns.
			if (provider.hasCapability(4))
				buf.append("<td>Presets</td>"); else buf.append("<td>&nbsp;</td>");

			// Capability bit 512 fills the third column, with the label Relay.
			if (provider.hasCapability(512))
				buf.append("<td>Relay</td>"); else buf.append("<td>&nbsp;</td>");

			// Capability bit 4096 fills the fourth column, with the label Listen; bit 16384 on the
			// next test fills the fifth with Talk.
			if (provider.hasCapability(4096))
				buf.append("<td>Listen</td>"); else buf.append("<td>&nbsp;</td>");

			// Kept as a separate test from Listen, so a provider with only one of the two bits
			// shows one cell filled and the other blank.
			if (provider.hasCapability(16384))
				buf.append("<td>Talk</td>"); else buf.append("<td>&nbsp;</td>");

			// The last column needs both capability bit 16 and isDvr(); either one alone leaves
			// the cell blank. Because the && short-circuits, isDvr is not called when the bit is
			// absent.
			if (provider.hasCapability(16) && provider.isDvr())
				buf.append("<td>DVR</td>"); else buf.append("<td>&nbsp;</td>");
			
			// Closes the row and starts a new line, so each label's markup sits on its own line.
			buf.append("</tr>\n");
		}

		String strTemp = buf.toString();
		
		return strTemp;
	}
	

	/**
	 * Lazily creates the one shared factory with double-checked locking. The unlocked first check
	 * keeps calls after creation free of locking, and the volatile field makes a thread that sees
	 * a non-null value also see the fully built factory. The first caller builds every provider
	 * while holding the class lock, and any concurrent caller waits for it.
	 */
	public static CameraFactory getSingleton()
	{
		// Fast path: once the factory exists, this check alone returns it without entering the
		// lock.
		if (g_singleton == null)
		{
		    // Locks on the CameraFactory class object, the same monitor a static synchronized
		    // method of this class would use.
		    synchronized (CameraFactory.class)
		    {
				// Re-checks inside the lock. A thread that waited here while another built the
				// factory must not build a second one and overwrite the first.
				if (g_singleton == null)
					g_singleton = new CameraFactory();
			}
		}

		// Every caller gets the same reference. It is never null, because the constructor either
		// completes or throws out of this method.
		return g_singleton;
	}
}
